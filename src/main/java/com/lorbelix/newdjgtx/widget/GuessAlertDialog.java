/*
 * Shows a guess dialog with win, lose and draw choices labelled with two team names, and passes
 * the choice to a subclass through onClickChecked. The two-name constructor inflates and wires the
 * view. show puts that view in a new AlertDialog, and both buttons cancel the dialog after they
 * act.
 */
package com.lorbelix.newdjgtx.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.lorbelix.newdjgtx.activity.R;

public abstract class GuessAlertDialog {
	private final String TAG = getClass().getName();
    private AlertDialog dialog;
    private Context context;
    private View view;
    private Button btnGuess,btnExit;
    private RadioButton rbWin,rbLose,rbDraw;
    public abstract void onClickChecked(AlertDialog dialog,String str);
    private EditText et_user;
    private ProgressBar pb_updating;
    private String name1,name2;

    /**
     * Inflates nothing, so view and the buttons stay null.
     */
    public GuessAlertDialog(Context context) {
        this.context = context;
    }

    public GuessAlertDialog(Context context,String name1,String name2) {
    	this.name1=name1;
    	this.name2=name2;
        this.context = context;
        init();
    }

    private void init(){
        view = LayoutInflater.from(context).inflate(R.layout.dialog_guess, null);
        btnGuess=(Button)view.findViewById(R.id.bt_guess_select);
        btnExit=(Button)view.findViewById(R.id.guess_exit);
        rbWin=(RadioButton)view.findViewById(R.id.win);
        rbLose=(RadioButton)view.findViewById(R.id.lose);
        rbDraw=(RadioButton)view.findViewById(R.id.draw);
        
        rbWin.setText(name1+"胜");
        rbLose.setText(name2+"胜");

        btnGuess.setOnClickListener(guessListener);
        btnExit.setOnClickListener(exitListener);
    }

    /**
     * Builds a new AlertDialog around the same view on each call. On a second call the view
     * already has a parent, and the IllegalStateException this raises is logged.
     */
    public void show() {
        if(context!=null){
            dialog=new AlertDialog.Builder(context).create();
            // Must come before show, because window features cannot be requested once the content
            // exists.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
            Window w=dialog.getWindow();
            try {
                w.setContentView(view);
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

    private View.OnClickListener guessListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// The codes are 1 when name1 wins, 2 when name2 wins, -1 for a draw and 0 when nothing
        	// is checked. The subclass gets the code before the dialog is cancelled.
        	String str="0";
        	if(rbWin.isChecked()){
        		str="1";
        	}else if(rbLose.isChecked()){
        		str="2";
        	}else if(rbDraw.isChecked()){
        		str="-1";
        	}
            onClickChecked(dialog,str);
            cancel();
        }
    };

    private View.OnClickListener exitListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            cancel();
        }
    };
}
