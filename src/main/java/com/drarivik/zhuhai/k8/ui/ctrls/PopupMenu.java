/*
 * Bottom action sheet for a picture. The constructor inflates a layout with four buttons, all
 * wired to one listener, and sizes the window to fill its parent without focus. Callers set the
 * picture data with setData and setPicId, then call show. A tap closes the window and runs the
 * chosen action, using the application, JSON object, picture id and channel id stored by those
 * setters. The actions post the channel's snapshot to a compose screen, open the raw image
 * browser, share the snapshot to WeiXin, or just cancel.
 */
package com.drarivik.zhuhai.k8.ui.ctrls;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.drarivik.android.common.file.FileUtil;
import com.drarivik.android.common.log.KLog;
import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;
import com.drarivik.zhuhai.k8.R;
import com.drarivik.zhuhai.k8.ui.BrowseRawImageAct;
import com.drarivik.zhuhai.k8.ui.UpdateThreadAct;
import com.drarivik.zhuhai.k8.weixin.SendToWeiXin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class PopupMenu extends PopupWindow {
	
	// for log
	private static final String TAG = ".PopupMenu";

	/** application */
	private MyApplication mApp;
	
    /** Context */
    private Context mContext;
    /** View */
    private View view;
    /** sendMsgBtn */
    private Button sendMsgBtn;
    /** bigPictureBtn */
    private Button bigPictureBtn;
    /** cancelBtn */
    private Button cancelBtn;
    /**发送到微信 */
    private Button sendToWeixinBtn;
    
    /**
     * Picture JSON, passed to both activities as a string; the big-picture action also reads its
     * cid.
     */
    private JSONObject jsonObject;
    private String picId;
    /**
     * Names the snapshot file <channel_id>.jpg in the playing snapshot folder.
     */
    private int channel_id;
    
    public PopupMenu(Context context) {
    	super(context);
    	mContext = context;
    	view = LayoutInflater.from(context).inflate(R.layout.widget_popup_menu, null);
    	
    	sendMsgBtn = (Button)view.findViewById(R.id.popup_menu_send_msg);
    	bigPictureBtn = (Button)view.findViewById(R.id.popup_menu_big_picture);
        sendToWeixinBtn = (Button) view.findViewById(R.id.popup_menu_send_weixin);
    	cancelBtn = (Button)view.findViewById(R.id.popup_menu_cancle);
    	
    	// 发微博
    	sendMsgBtn.setOnClickListener(mOnClickListener);
    	
    	// 查看大图
    	bigPictureBtn.setOnClickListener(mOnClickListener);

        // 发送到微信
        sendToWeixinBtn.setOnClickListener(mOnClickListener);
    	
    	// 取消
    	cancelBtn.setOnClickListener(mOnClickListener);
    	
    	this.setContentView(view);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        this.setBackgroundDrawable(new BitmapDrawable());

        this.setAnimationStyle(R.style.bottom_inout_style);

        // Not focusable, so key events stay with the window beneath.
        this.setFocusable(false);
    }
    
    public void show(){
        this.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }
    
    public void close(){
    	this.dismiss();
    }

    /**
     * Must be called before any action button is tapped, since the send, browse and share branches
     * dereference these fields.
     */
    public void setData(JSONObject json_object, MyApplication app){
        jsonObject = json_object;
        mApp = app;
    }
    
    public void setPicId(String pid, int channelId){
    	picId = pid;
    	channel_id = channelId;
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    	
		@Override
		public void onClick(View v) {
			// Closing first means the window is gone before an activity starts or a toast shows;
			// the cancel case only dismisses again.
			close();
			
			switch(v.getId()){
			// 发送微博
			case R.id.popup_menu_send_msg:
				// Example: channel 5 and picId abc copy 5.jpg from the snapshot folder to abc.jpg
				// in the normal-size cache, so the compose screen finds the picture by its id. A
				// failed copy is only logged, and the activity still starts.
				File pic_file = new File(mApp.getPlayingSnapshotFolder(),  channel_id + ".jpg");
				File new_file = new File(mApp.getPicCacheFolder(CONST.PIC_SIZE.normal),  picId + ".jpg");
				try {
					final FileInputStream fis = new FileInputStream(pic_file);
					FileUtil.saveFile(fis, new_file);
				} catch (FileNotFoundException e1) {
					KLog.w(TAG, e1.getMessage(), e1);
				} catch (Exception e1) {
					KLog.w(TAG, e1.getMessage(), e1);
				} 
		        Intent intent = new Intent(mContext, UpdateThreadAct.class);
		        intent.putExtra("pic", picId);
		        intent.putExtra("obj", jsonObject.toString());
		        intent.putExtra("title", "发送到微博");                        
		        intent.putExtra("is_reply", false);
		        intent.putExtra("is_only_weibo", true);
		        mContext.startActivity(intent);
				break;
				// 查看大图
			case R.id.popup_menu_big_picture:
				Intent iGrid = new Intent(mContext, BrowseRawImageAct.class);
                // optInt yields 0 when the JSON has no cid.
                iGrid.putExtra("cid", jsonObject.optInt("cid"));
                iGrid.putExtra("pic", picId);
                iGrid.putExtra("obj", jsonObject.toString());
                mContext.startActivity(iGrid);
				break;
				// 取消
			case R.id.popup_menu_cancle:
				dismiss();
				break;
			case R.id.popup_menu_send_weixin:
                File file = new File(mApp.getPlayingSnapshotFolder(),  channel_id + ".jpg");
                String path = file.getAbsolutePath();

                // A missing snapshot shows a toast with the expected path and ends the action.
                if (!file.exists()) {
                    String tip = mContext.getString(R.string.send_img_file_not_exist);
                    Toast.makeText(mContext, tip + " path = " + path, Toast.LENGTH_LONG).show();
                    break;
                }

                SendToWeiXin sendToWeiXin = new SendToWeiXin(mContext, mApp);
                // Sharing happens only when the WeiXin app is installed and supports the API;
                // otherwise the tap does nothing more.
                boolean available = sendToWeiXin.isWXAppInstalled() && sendToWeiXin.isWXAppSupportAPI();
                if (available) {
                    sendToWeiXin.shareImage2WeiXin(file.getAbsolutePath(), true);
                }
                break;
			default:
				break;
			}
		}
	};
	
    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
