/*
 * Shows a side menu of four image buttons, each opening its own activity for a result with a
 * left-push transition. The layout is inflated and wired only on the first onCreateView; later
 * calls return the same cached view.
 */
package com.lorbelix.newdjgtx.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorbelix.newdjgtx.activity.FunctionActivity;
import com.lorbelix.newdjgtx.activity.MyGameActivity;
import com.lorbelix.newdjgtx.activity.MyGuessActivity;
import com.lorbelix.newdjgtx.activity.MyVideoActivity;
import com.lorbelix.newdjgtx.activity.R;

@SuppressLint({ "NewApi", "ValidFragment" })
public class LeftCategoryFragment extends Fragment {

	private Context context;
	private View mView;
	private ImageView menuVideo;
	private ImageView menuGame;
	private ImageView menuGuess;
	private ImageView menuSetting;
	// Holds the intent of the most recent menu launch, replaced on each click.
	public Intent activityIntent;

	// Keeps the given context; the no-argument constructor leaves it null.
	public LeftCategoryFragment(Context context) {
		super();
		this.context = context;
	}

	public LeftCategoryFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating only while mView is null keeps one view and one set of listeners across
		// repeated onCreateView calls on this instance.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_menu, container, false);

			initView();
			initValidata();
			initListener();
		}
		return mView;
	}

	private void initView() {
		menuVideo = (ImageView) mView.findViewById(R.id.iv_myvideo);
		menuGame = (ImageView) mView.findViewById(R.id.iv_mygame);
		menuGuess = (ImageView) mView.findViewById(R.id.iv_myguess);
		menuSetting = (ImageView) mView.findViewById(R.id.iv_setting);
	}

	private void initValidata() {

	}

	private void bindData() {

	}

	private void initListener() {
		// Each button gets its own listener instance; they behave alike because onClick switches
		// on the clicked view's id.
		menuVideo.setOnClickListener(new MyOnClickListener());
		menuGame.setOnClickListener(new MyOnClickListener());
		menuGuess.setOnClickListener(new MyOnClickListener());
		menuSetting.setOnClickListener(new MyOnClickListener());
	}

	class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// An id other than the four buttons falls to default and starts nothing.
			switch (v.getId()) {
			case R.id.iv_myvideo:
				activityIntent = new Intent(getActivity(), MyVideoActivity.class);
				// Started from the fragment so the result comes back to this fragment's
				// onActivityResult; all four entries use request code 1. The transition is
				// applied right after the start.
				LeftCategoryFragment.this.startActivityForResult(activityIntent, 1);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.iv_mygame:
				activityIntent = new Intent(getActivity(), MyGameActivity.class);
				LeftCategoryFragment.this.startActivityForResult(activityIntent, 1);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.iv_myguess:
				activityIntent = new Intent(getActivity(), MyGuessActivity.class);
				LeftCategoryFragment.this.startActivityForResult(activityIntent, 1);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.iv_setting:
				activityIntent = new Intent(getActivity(), FunctionActivity.class);
				LeftCategoryFragment.this.startActivityForResult(activityIntent, 1);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			default:
				break;
			}

		}

	}
}
