/*
 * Shows a list of matches on which a logged-in user can place one guess per match, and reloads
 * that list from the network. The constructor supplies the first list and the date, and
 * onCreateView reads the login token from the "config" preferences and binds MyAdapter. A tap on a
 * row runs a chain of checks before opening GuessAlertDialog, whose choice starts vote() on a
 * worker thread. vote() and onLoadMore post numeric message codes to handler, which updates the
 * adapter or shows a toast on the main thread. The preference key token+matchId marks a match as
 * guessed; it is read by the tap checks and getView and written by vote().
 */
package com.lorbelix.newdjgtx.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorbelix.newdjgtx.GTVApplication;
import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.R;
import com.lorbelix.newdjgtx.bean.MatchListBean;
import com.lorbelix.newdjgtx.database.CacheDBUtil;
import com.lorbelix.newdjgtx.presenter.Presenter;
import com.lorbelix.newdjgtx.util.DateString;
import com.lorbelix.newdjgtx.util.JsonParser;
import com.lorbelix.newdjgtx.util.MD5ToText;
import com.lorbelix.newdjgtx.util.Network;
import com.lorbelix.newdjgtx.widget.GuessAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 竞猜列表页面的fragment
 */
@SuppressLint({ "NewApi", "ValidFragment", "ShowToast" })
public class NewsFragment extends BaseListFragment {

	public static final String TAG = null;

	private MyAdapter mAdapter;
	private String more_url;
	// Rows are read from this list by the tap handler, while the adapter keeps its own copy; both
	// must stay in the same order for a tap to reach the right match. The constructor assigns the
	// caller's list itself, and onLoadMore swaps in a new one.
	private List<MatchListBean> mllist = new ArrayList<MatchListBean>();
	public Activity mActivity;
	private String url;
	private SharedPreferences sp;
	private Presenter presenter;
	private CacheDBUtil cacheDB;
	private JsonParser jsonParser;
	private String voteResult;
	private String date;
	private String token;
	private String tokenkey;

	protected String matchId;
	protected String account;
	private String sign;
	private String signMd5;
	protected String team1Name;
	protected String team2Name;
	private String guessChoice;
	private JSONObject jsonResult;
	protected GuessAlertDialog dialog;

	public NewsFragment(Activity activity, List<MatchListBean> categorys,
			String date) {
		mActivity = activity;
		if (categorys != null) {
			mllist = categorys;
		}
		this.date = date;
	}

	// Message codes: 1 means the new list is ready, 3 means a guess was accepted, 4 means a guess
	// failed and may carry the server's text in obj. The code 2 from onLoadMore has no case here,
	// so it only reaches onLoad().
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A reply that comes after the fragment left its screen has nothing to show.
			if (getActivity() == null)
				return;

			switch (msg.what) {
			case 1:
				// 刷新列表
				mAdapter.mllist.clear();
				// Clearing first makes the adapter hold exactly the new list, not the old rows
				// plus the new ones.
				mAdapter.appendToList(mllist);
				break;
			case 3:
				Toast.makeText(getActivity(), "竞猜成功", Toast.LENGTH_SHORT).show();
				mAdapter.notifyDataSetChanged();
				break;
			case 4:
				String error = (String) msg.obj;
				if (error != null && !"".equals(error)) {
					Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "竞猜失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			// Runs after every message code, so the list's loading state is ended whether the work
			// succeeded or not.
			onLoad();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		sp = getActivity().getSharedPreferences("config",
				Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		tokenkey = sp.getString("tokenkey", "");
		presenter = Presenter.sharePresenter();
		cacheDB = new CacheDBUtil(getActivity());
		jsonParser = JsonParser.getJsonParserInterface();

		listview.setXListViewListener(this);

		mAdapter = new MyAdapter();
		mAdapter.appendToList(mllist);

		Log.e(TAG, "mAdapter.getCount() = " + mAdapter.getCount());
		listview.setAdapter(mAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tap positions are one ahead of mllist indexes, so position 1 reads entry 0.
				team1Name = mllist.get(position - 1).getTeam1name();
				team2Name = mllist.get(position - 1).getTeam2name();
				String guessOpen = mllist.get(position - 1).getJc();
				String over = mllist.get(position - 1).getOver();
				String matchDate = mllist.get(position - 1).getDate();
				String time = mllist.get(position - 1).getTime();
				matchId = mllist.get(position - 1).getId();
				account = sp.getString("account", "");
				// 没有登陆点击，提示需要先登陆
				if ("".equals(token)) {
					Toast.makeText(getActivity(), "你尚未登录，请登陆后再参与竞猜",
							Toast.LENGTH_SHORT).show();
				} else {
					// A match is treated as over if its over flag is "1" or its date is earlier
					// than today's date.
					if ("1".equals(over)
							|| new DateString().getTime(matchDate) < new DateString()
									.getTime(new DateString().getStringDate())) {
						Toast.makeText(getActivity(), "竞猜已结束",
								Toast.LENGTH_SHORT).show();
					} else {
						if ("0".equals(guessOpen)) {
							Toast.makeText(getActivity(), "当前比赛不能竞猜",
									Toast.LENGTH_SHORT).show();
						} else {
							// 比赛开始前一小时截止竞猜
							if (new DateString().getSeconds(matchDate + " " + time) < System
									.currentTimeMillis() / 1000 + 3600) {
								// Reached when the start is less than an hour away: for a 20:00
								// start, a tap at 19:00:01 lands here, while one at exactly
								// 19:00:00 still opens the dialog.
								Toast.makeText(getActivity(), "竞猜已截止",
										Toast.LENGTH_SHORT).show();
							} else {

								// vote() sets this flag only after the server accepts a guess, so
								// a failed attempt can be retried.
								if (sp.getBoolean(token + ""
										+ matchId, false)) {
									Toast.makeText(getActivity(), "你已经竞猜过了", Toast.LENGTH_SHORT)
											.show();
								} else {
									dialog = new GuessAlertDialog(
											getActivity(), team1Name, team2Name) {
										@Override
										public void onClickChecked(
												AlertDialog dialog, String id) {
											// Kept in a field because vote() reads it from the
											// worker thread; the id "0" closes the dialog without
											// sending anything.
											guessChoice = id;
											if (!"0".equals(id)) {
												new Thread(new Runnable() {

													@Override
													public void run() {
														vote();
													}
												}).start();
											}
										}
									};
									dialog.show();
								}
							}
						}
					}
				}
			}
		});
		return view;
	}

	// Signs the guess, sends it as a GET request, and reads the "bool" field of the reply. "T"
	// stores the guessed flag and posts 3; any other value posts 4 with the reply's "msg". Any
	// exception, including a missing field or a null reply, posts 4 with no text, so the handler
	// shows its generic failure toast. It runs on a worker thread and reads the matchId, account
	// and guessChoice fields set by the tap.
	private void vote() {
		// The fields and their order make up the signed text; changing either one changes the MD5
		// digest sent as signMd5.
		sign = account + "|" + ResConstant.User.AID + "|" + matchId + "|"
				+ guessChoice + "|" + ResConstant.User.SID + "|" + token + "|"
				+ tokenkey + "|" + ResConstant.User.KEY;
		signMd5 = MD5ToText.MD5Encode(sign);
		url = presenter.setNetWorkUrl(getActivity(), "jc_result", matchId, token,
				tokenkey, account, guessChoice, signMd5, ResConstant.User.AID,
				ResConstant.User.SID);
		jsonResult = Network.getResponseForGet(url, getActivity());
		try {
			voteResult = jsonResult.getString("bool");
			if ("T".equals(voteResult)) {
				SharedPreferences.Editor edit = sp.edit();
				// Written before message 3 is posted, so the notifyDataSetChanged it triggers lets
				// getView show the participated mark for this match.
				edit.putBoolean(token + "" + matchId, true);
				edit.commit();
				handler.sendEmptyMessage(3);
			} else {
				String error = jsonResult.getString("msg");
				Message msg = new Message();
				msg.what = 4;
				msg.obj = error;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(4);
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		onLoad();
	}

	@Override
	public void onLoadMore() {

		// Builds the match_list URL for this date and asks the presenter whether the cache needs
		// updating. The result is stored in the shared ResConstant.isUpdate flag. Only when an
		// update is due and SelectAction returns a non-empty list is mllist replaced and message 1
		// posted. Every other outcome posts 2, which leaves the shown rows unchanged.
		new Thread() {
			public void run() {
				url = presenter.setNetWorkUrl(getActivity(), "match_list",
						date, "date");
				cacheDB = new CacheDBUtil(getActivity());
				ResConstant.isUpdate = presenter.isUpdate(getActivity(),
						cacheDB, ResConstant.updateguessinterface, url);
				if (ResConstant.isUpdate) {
					List<MatchListBean> more = (List<MatchListBean>) presenter.SelectAction(
							getActivity(), 1, date, "match_list");
					if (more != null && more.size() > 0) {
						// Assigned on the worker thread and read by the handler on the main thread
						// once message 1 arrives.
						mllist = more;
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(2);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
				super.run();
			}
		}.start();
	}

	// Holds its own list, filled by appendToList, which adds to the current rows and ignores null.
	class MyAdapter extends BaseAdapter {
		List<MatchListBean> mllist = new ArrayList<MatchListBean>();

		public void appendToList(List<MatchListBean> lists) {
			if (lists != null) {
				this.mllist.addAll(lists);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mllist.size();
		}

		@Override
		public Object getItem(int pos) {
			return mllist.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A fresh row inflates the layout and caches its views in a ViewHolder stored as the
			// tag; a recycled row reuses those views.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.listitem_guessing, null);
				viewHolder = new ViewHolder();
				viewHolder.participated = (ImageView) convertView
						.findViewById(R.id.participated);
				viewHolder.participated = (ImageView) convertView
						.findViewById(R.id.participated);
				viewHolder.iv_guess_team1 = (ImageView) convertView
						.findViewById(R.id.iv_guess_team1);
				viewHolder.iv_guess_team2 = (ImageView) convertView
						.findViewById(R.id.iv_guess_team2);
				viewHolder.pb_support = (ProgressBar) convertView
						.findViewById(R.id.pb_support);
				viewHolder.tv_guess_date = (TextView) convertView
						.findViewById(R.id.tv_guess_date);
				viewHolder.tv_guess_teamname1 = (TextView) convertView
						.findViewById(R.id.tv_guess_teamname1);
				viewHolder.tv_guess_teamname2 = (TextView) convertView
						.findViewById(R.id.tv_guess_teamname2);
				viewHolder.tv_support_team1 = (TextView) convertView
						.findViewById(R.id.tv_support_team1);
				viewHolder.tv_support_team2 = (TextView) convertView
						.findViewById(R.id.tv_support_team2);
				viewHolder.tv_guess_score = (TextView) convertView
						.findViewById(R.id.tv_guess_score);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// 队伍图标
			GTVApplication.mImageLoader.displayImage(mllist.get(position)
					.getTeam1pic(), viewHolder.iv_guess_team1,
					GTVApplication.mOptions);
			GTVApplication.mImageLoader.displayImage(mllist.get(position)
					.getTeam2pic(), viewHolder.iv_guess_team2,
					GTVApplication.mOptions);
			// 日期
			viewHolder.tv_guess_date.setText(mllist.get(position).getDate()
					+ " " + mllist.get(position).getTime());
			// 队名
			viewHolder.tv_guess_teamname1.setText(mllist.get(position)
					.getTeam1name());
			viewHolder.tv_guess_teamname2.setText(mllist.get(position)
					.getTeam2name());
			// 支持率
			double rate1 = Double.parseDouble(mllist.get(position).getRate()[1]);
			double rate2 = Double.parseDouble(mllist.get(position).getRate()[2]);
			double rate = Double.parseDouble(mllist.get(position).getRate()[0]);
			try {

				// When getRate()[0] is zero, team 1 shows 50% and the bar sits at the midpoint.
				// Otherwise only the larger side's share is shown, and the bar always tracks team
				// 1's share.
				if (rate == 0) {
					viewHolder.tv_support_team1.setText("支持率：" + 50 + "%");
					viewHolder.tv_support_team1.setVisibility(View.VISIBLE);
					viewHolder.tv_support_team2.setVisibility(View.INVISIBLE);
					viewHolder.pb_support.setProgress(50);
				} else {

					if (rate1 < rate2) {

						// Example: rates 1 and 2 give 100*2/3 = 66.666…, rounded to 66.67. Team 2
						// shows "66.67%" and the bar is set to 100 - 66 = 34.
						rate = new BigDecimal(100.0 * rate2 / (rate1 + rate2))
								.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						viewHolder.tv_support_team2.setText("支持率：" + rate + "%");
						viewHolder.tv_support_team1.setVisibility(View.INVISIBLE);
						viewHolder.tv_support_team2.setVisibility(View.VISIBLE);
						viewHolder.pb_support.setProgress(100 - (int) rate);
						Log.e(TAG, "rate = " + rate);
					} else {

						// Equal rates also land here: 5 and 5 give 50.0 for team 1 and a bar at
						// 50.
						rate = new BigDecimal(100.0 * rate1 / (rate1 + rate2))
								.setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();

						viewHolder.tv_support_team1.setText("支持率：" + rate + "%");
						viewHolder.tv_support_team1.setVisibility(View.VISIBLE);
						viewHolder.tv_support_team2.setVisibility(View.INVISIBLE);
						viewHolder.pb_support.setProgress((int) rate);
						Log.e(TAG, "rate = " + rate);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 比分
			viewHolder.tv_guess_score.setText(mllist.get(position)
					.getTeam_1_score()
					+ ":" + mllist.get(position).getTeam_2_score());

			String id = mllist.get(position).getId();
			// Without a token no guess can have been recorded, so the mark is hidden. With a
			// token, the same token+matchId key that vote() writes decides whether it shows.
			if ("".equals(token)) {
				viewHolder.participated.setVisibility(View.INVISIBLE);
			} else {
				if (sp.getBoolean(token + "" + id, false)) {
					viewHolder.participated.setVisibility(View.VISIBLE);
				} else {
					viewHolder.participated.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv_guess_team1, iv_guess_team2, participated;
			TextView tv_guess_date, tv_guess_teamname1, tv_guess_teamname2,
					tv_support_team1, tv_support_team2, tv_guess_score;
			ProgressBar pb_support;
		}
	}
}
