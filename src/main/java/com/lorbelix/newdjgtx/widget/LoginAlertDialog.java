/*
 * Shows a login or register dialog whose three fields are copied on every edit into the static
 * ResConstant.User fields, and whose account is also copied into the private config preferences.
 * Subclasses act on the two buttons through onClickLogin and onClickRegist and read the values
 * from ResConstant.User. The constructor inflates and wires the view, show wraps it in a new
 * Dialog, and login or regist switch the visible rows between the two modes.
 */
package com.lorbelix.newdjgtx.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorbelix.newdjgtx.ResConstant;
import com.lorbelix.newdjgtx.activity.R;

public abstract class LoginAlertDialog {
	private final String TAG = getClass().getName();
    private Dialog dialog;
    private Context context;
    private View view;
    private SharedPreferences sp;
    private Button btnLogin,btnRegist;
    public abstract void onClickLogin(Dialog dialog);
    public abstract void onClickRegist(Dialog dialog);
    private EditText et_user, et_password, et_confirm;
    private RelativeLayout rl_username, rl_password, rl_confirm, rl_load, rl_regist;
    private ProgressBar pb_updating;

    public LoginAlertDialog(Context context) {
        this.context = context;
        init();
    }

    private void init(){
    	// The account key written by the text watcher goes to this file.
    	sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_userload, null);
        btnLogin=(Button)view.findViewById(R.id.bt_load);
        btnRegist=(Button)view.findViewById(R.id.bt_regist);
        rl_username=(RelativeLayout)view.findViewById(R.id.rl_username);
        rl_password=(RelativeLayout)view.findViewById(R.id.rl_password);
        rl_confirm=(RelativeLayout)view.findViewById(R.id.rl_confirm);
        rl_load=(RelativeLayout)view.findViewById(R.id.rl_load);
        rl_regist=(RelativeLayout)view.findViewById(R.id.rl_regist);
        et_user=(EditText)view.findViewById(R.id.et_user);
        et_password=(EditText)view.findViewById(R.id.et_password);
        et_confirm=(EditText)view.findViewById(R.id.et_confirm);
        
        et_user.addTextChangedListener(mTextWatcher);
        et_password.addTextChangedListener(mTextWatcher);
        et_confirm.addTextChangedListener(mTextWatcher);

        btnLogin.setOnClickListener(loginListener);
        btnRegist.setOnClickListener(registListener);
    }

    /**
     * Builds a new Dialog around the same view on each call. On a second call the view already has
     * a parent, and the IllegalStateException this raises is logged.
     */
    public void show() {
        if(context!=null){
            dialog=new Dialog (context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            // Tapping outside the dialog closes it.
            dialog.setCanceledOnTouchOutside(true);
            Window w=dialog.getWindow();
            try {
                w.setContentView(view);
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Log.e(TAG, "请确保每个对象只调用一次show(),建议使用匿名对象");
            }
        }
    }

    /**
     * dialog is set only in show, so show must have run first; this also holds for cancel.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void cancel() {
        dialog.cancel();
    }

    private boolean isNull(String str) {
        return str == null || "".equals(str);
    }

    /**
     * One watcher is shared by all three fields, so an edit in any one of them rewrites all three
     * stored values.
     */
    private TextWatcher mTextWatcher=new TextWatcher() {
        private CharSequence temp;
        private int editStart ;
        private int editEnd ;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            temp = charSequence;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        	// Runs after every keystroke. commit writes synchronously, so the account is on disk
        	// before the next edit.
        	SharedPreferences.Editor	editor = sp.edit();
        	editor.putString("account", et_user.getText().toString());
        	ResConstant.User.ACCOUNT=et_user.getText().toString();
        	// Logs the account on every change.
        	Log.e(TAG, "ACCOUNT = "+ResConstant.User.ACCOUNT);
        	// The password and its confirmation reach the login and register calls through
        	// ResConstant.User only; none stays in the preferences.
        	editor.remove("password");
        	ResConstant.User.PASSWORD=et_password.getText().toString();
        	editor.remove("confirm");
        	ResConstant.User.CONFIRM=et_confirm.getText().toString();
            editor.commit();
        }
    };

    /**
     * Login mode: the confirm row is hidden and the load row and login button are shown.
     */
    public void login(){
    	rl_confirm.setVisibility(View.GONE);
    	rl_load.setVisibility(View.VISIBLE);
    	btnLogin.setVisibility(View.VISIBLE);
    }
    
    /**
     * Register mode: the confirm row is shown and the load row is hidden, while the login button
     * keeps its current visibility.
     */
    public void regist(){
    	rl_confirm.setVisibility(View.VISIBLE);
        rl_load.setVisibility(View.GONE);
    }
    
    /**
     * Passes the current dialog, which is null until show has run.
     */
    private View.OnClickListener loginListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onClickLogin(dialog);
        }
    };

    private View.OnClickListener registListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onClickRegist(dialog);
        }
    };

}
