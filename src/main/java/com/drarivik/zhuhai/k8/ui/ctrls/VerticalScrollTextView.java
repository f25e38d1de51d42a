/*
 * Shows text one line at a time. A java.util.Timer thread only posts messages, and a main-thread
 * Handler changes the displayed line. After the last line the index wraps to 0 and a reset message
 * restarts the timer, so each cycle begins again after the initial delay. Detaching from the
 * window stops the timer and pending messages; attaching restarts it for multi-line text.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用于垂直滚动文字，逐行定时切换显示。
 * 用setTextEx代替setText来使用。在setTextEx中的split无法删除空行，对该垂直显示没有影响。
 */
public class VerticalScrollTextView extends TextView{
	public VerticalScrollTextView(Context context, AttributeSet atts, int defaultStyle){
		super(context, atts, defaultStyle);
	}
	
	public VerticalScrollTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public VerticalScrollTextView(Context context){
		this(context, null);
	}
	
	/**用于替代setText方法 */
	public void setTextEx(CharSequence text){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		
		if(mTTask != null){
			mTTask.cancel();
			mTTask = null;
		}
		// Drops pending updates for the previous text so an old index is not applied to the new
		// lines.
		mHandler.removeCallbacksAndMessages(null);
		
		mTextLines.clear();
		if(text == null || text.length() == 0){
			mTextLines.add("");
			mLineCount = 1;
		}
		else{
			// Java's split drops trailing empty strings, so "a\nb\n" gives 2 lines while "a\n\nb"
			// gives 3.
			String[] lines = String.valueOf(text).split("\\n"); 
			for(String line : lines){
				mTextLines.add(line);
			}
			mLineCount = lines.length;
		}
		
		// Only multi-line text rotates; single-line or empty text is shown as given, without the
		// timer.
		if(mTextLines.size() > 1){
			setText(mTextLines.get(0)); //第一个
			mEllipseIndex = 1; //下一个
			mTimer = new Timer();
			// The first switch comes after mDelayTime (5000 ms by default), then one every
			// mPeriodTime (2500 ms).
			mTimer.schedule(new MyTimerTask(), mDelayTime, mPeriodTime);
		}
		else{
			setText(text);
		}
	}
	
	/**
	 * Takes effect only for timers created afterwards; 0 passes this check, but Timer.schedule
	 * rejects a period that is not positive.
	 */
	public void setPeriod(long ms){
		if(ms < 0){
			throw new IllegalArgumentException("milliSeconds < 0");
		}
		
		mPeriodTime = ms;
	}
	
	public void setDelay(long ms){
		if(ms < 0){
			throw new IllegalArgumentException("milliSeconds < 0");
		}
		
		mDelayTime = ms;
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// The rotation resumes from the kept mEllipseIndex rather than from the first line.
		if(mTimer == null && mTextLines.size() > 1){
			mTimer = new Timer();
			mTimer.schedule(new MyTimerTask(), mDelayTime, mPeriodTime);
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
	}
	
	private static final int MSG_ID_RESET = 0; //重置定时器
	private static final int MSG_ID_UPDATE = 1;
	private long mPeriodTime = 2500;
	private long mDelayTime = 5000;
	private Timer mTimer;
	private MyTimerTask mTTask;
	private int mLineCount;
	/**
	 * Index of the next line to show: reset to 0 on the timer thread and incremented on the main
	 * thread.
	 */
	private int mEllipseIndex;
	private List<String> mTextLines = new ArrayList<String>();
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case MSG_ID_UPDATE:
				setText(mTextLines.get(mEllipseIndex++));
				break;
			case MSG_ID_RESET:
				//重新开始计时
				if(mTimer != null){
					mTimer.cancel();
				}
				
				if(mTTask != null){
					mTTask.cancel();
				}
				
				mTimer = new Timer();
				mTimer.schedule(new MyTimerTask(), mDelayTime, mPeriodTime);
				break;
			}
		}
	};
	
	private class MyTimerTask extends TimerTask{
		public MyTimerTask(){
			super();
		}

		public void run(){
			boolean bNeedReset = false;
			// Runs on the timer thread, and the wrap is decided before the update message is sent.
			if(mEllipseIndex == mLineCount){ 
				mEllipseIndex = 0;
				bNeedReset = true;
			}
			
			mHandler.sendEmptyMessage(MSG_ID_UPDATE);
			// The reset is sent after the update so that the first line shows before the timer
			// restarts with its full delay.
			if(bNeedReset){ //需要在更新显示之后重新开始定时。
				mHandler.sendEmptyMessage(MSG_ID_RESET);
			}
		}
	}
}
