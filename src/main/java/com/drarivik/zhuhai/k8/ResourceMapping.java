/*
 * Maps brace-wrapped tag strings, such as channel names, program labels, share and ranking
 * markers, to drawable resource ids through a static map filled by an anonymous subclass's
 * instance initializer. getDrawableId performs the lookup.
 */
package com.drarivik.zhuhai.k8;

import java.util.HashMap;

public class ResourceMapping {
	/**
	 * key    : 参考 xml
	 * value  : drawable
	 */
	public static HashMap<String, Integer> Drawbles = new HashMap<String, Integer>()
	{
		{
			// chennel logo
			put("{安徽卫视}",R.drawable.ahws_2);
			put("{北京卫视}",R.drawable.bjws_2);
			put("{cctv1}",R.drawable.cctv1_2);
			put("{cctv2}",R.drawable.cctv2_2);
			put("{cctv5}",R.drawable.cctv5_2);
			put("{cctv6}",R.drawable.cctv6_2);
			put("{东方卫视}",R.drawable.dfws_2);
			put("{湖南卫视}",R.drawable.hnws_2);
			put("{江苏卫视}",R.drawable.jsws_2);
			put("{上海新娱乐}",R.drawable.shxyl_2);
			put("{浙江卫视}",R.drawable.zjws_2);

			// 节目标签
			put("{正在播出}",R.drawable.liveplay_icon);
			put("{即将播出}",R.drawable.reliveplay_icon);
			put("{首播}",R.drawable.firstplay_icon);
			put("{热播}",R.drawable.fireplay_icon);
			put("{美剧}",R.drawable.usaj_icon);
			put("{韩剧}",R.drawable.korj_icon);
			put("{台剧}",R.drawable.twj_icon);
			put("{日剧}",R.drawable.jpj_icon);
			put("{泰剧}",R.drawable.taij_icon);
			put("{雷剧}",R.drawable.leij_icon);
			put("{神剧}",R.drawable.godj_icon);
			put("{18X}",R.drawable.x18_icon);
			put("{new}",R.drawable.news_icon);
			put("{爆笑}",R.drawable.laugh_icon);
			put("{男}",R.drawable.boy_icon);
			put("{女}",R.drawable.girl_icon);
			//评价分享系列
			put("{微信}",R.drawable.weixin_icon);
			put("{微博}",R.drawable.sina_icon);
			put("{播放}",R.drawable.playviews_icon);
			put("{播放2}",R.drawable.recommend_playviews_icon);
			put("{评论}",R.drawable.comments_icon);
			put("{在线人数}",R.drawable.bg_online_icon);
			// 排行榜相关
			put("{上升}",R.drawable.bg_top_up);
			put("{下降}",R.drawable.bg_top_down);
		}
	};
	public static Integer getDrawableId(String name)
	{
		// The key must match exactly, braces included; for example, getDrawableId("{cctv1}")
		// returns R.drawable.cctv1_2, while "cctv1" returns null, so callers must check for null
		// before unboxing the Integer.
		return Drawbles.get( name);
	}
	
	
}
