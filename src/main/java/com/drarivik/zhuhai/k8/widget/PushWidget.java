/*
 * A home-screen widget provider that shows the latest push message as a title line and a content
 * line. onUpdate binds placeholder text. A custom UPDATE_PUSH_WIDGET broadcast carries the real
 * message in its extras. Both paths go through bindData2Widget, which also makes a tap broadcast
 * NOTIFICACTION_CLICKED with the message's ACTION, DATA and CONTENT_MD5. The remaining lifecycle
 * callbacks only log.
 */
package com.drarivik.zhuhai.k8.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.R;

public class PushWidget extends AppWidgetProvider {
	
	private static final String TAG = "PushWidget";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super runs first so that the standard widget broadcasts still reach onUpdate and the
		// other callbacks before the custom action is checked.
		super.onReceive(context, intent);
		
		KLog.i(TAG, "PushWidget.onReceive()");
		
		String action = intent.getAction();
		if( CONST.ACTION.UPDATE_PUSH_WIDGET.equals(action) )
		{
			String title = intent.getStringExtra("title");
			String datetime = intent.getStringExtra("titme");
			// ACTION defaults to 2, the same value that onUpdate binds for the placeholder.
			int click_action = intent.getIntExtra("ACTION", 2);
			String extra_data = intent.getStringExtra("DATA");
			// A non-empty datetime is appended after a space. For example, title "Sale" with a
			// "titme" of "10:30" shows "Sale 10:30".
			if( datetime!=null && datetime.length()>0 ){
				title += " " + datetime;
			}
			
			String content = intent.getStringExtra("content");
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			
			bindData2Widget( context, appWidgetManager, title, content, click_action, extra_data, intent.getStringExtra("CONTENT_MD5") );
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		KLog.i(TAG, "PushWidget.onUpdate()");
		
		bindData2Widget( context, appWidgetManager, "没有新消息", "当收到新消息时，就会显示在这里", 2, "", null );
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		KLog.i(TAG, "PushWidget.onDeleted()");
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		
		KLog.i(TAG, "PushWidget.onEnabled()");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		
		KLog.i(TAG, "PushWidget.onDisabled()");
	}

	private void bindData2Widget( Context context, AppWidgetManager appWidgetManager, String title, String content, int action, String extra_data, String content_md5 )
	{
		RemoteViews views = new RemoteViews( context.getPackageName(), R.layout.widget_show_message_of_push );
		views.setTextViewText( R.id.tv1, title );
		views.setTextViewText( R.id.tv2, content );
		
		Intent intent = new Intent( CONST.ACTION.NOTIFICACTION_CLICKED );
		intent.putExtra("ACTION", action);
		intent.putExtra("DATA", extra_data);
		intent.putExtra("CONTENT_MD5", content_md5);
		
		// The fixed request code -1 together with FLAG_UPDATE_CURRENT makes each bind replace the
		// extras of the one existing PendingIntent, so a tap carries the last bound message.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 说明：view.getLayoutId()得到的是R.layout.widget_show_message_of_push
		views.setOnClickPendingIntent( views.getLayoutId(), pendingIntent );
    	
		// Updating by ComponentName redraws every placed instance of this widget, so the
		// appWidgetIds passed to onUpdate are not needed.
		ComponentName componentName = new ComponentName( context, PushWidget.class );
		appWidgetManager.updateAppWidget( componentName, views );
	}
}
