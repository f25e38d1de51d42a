/*
 * Maps image requests to numeric picture-type codes, choosing between two codes from the
 * application's high-resolution flag.
 */
package com.drarivik.zhuhai.k8.utils;

import com.drarivik.zhuhai.k8.CONST;
import com.drarivik.zhuhai.k8.MyApplication;

public class PictureUtils {
    public static int getRecommendTopPicType() {
        MyApplication app = MyApplication.Instance();
        boolean isHighResolution = app.isHighResolution();
        return isHighResolution? 11:10;
    }

    public static int getRecommendPicType() {
        MyApplication app = MyApplication.Instance();
        boolean isHighResolution = app.isHighResolution();
        return isHighResolution? 13:12;
    }
    
    /**
     * normal and normal_hd share codes, raw ignores resolution, and sizes not listed stay -1.
     */
    public static int getPicType(CONST.PIC_SIZE pic_size) {
        int pic_type = -1;
        MyApplication app = MyApplication.Instance();
        boolean isHighResolution = app.isHighResolution();
		switch(pic_size){
		case small:
			pic_type = isHighResolution?4:2;	
			break;
		case normal_hd:
		case normal:
			pic_type = isHighResolution?6:5;
			break;
		case raw:
			pic_type = 7;
			break;
		case cover:
            pic_type = isHighResolution? 13:12;
			break;
		}
		return pic_type;
    }

    /**
     * Ignores resolution; only small and raw are mapped and all other sizes give -1.
     */
    public static int getHeadPicType(CONST.PIC_SIZE pic_size) {
        int headimg_type = -1;
		switch(pic_size){
		case small:
			headimg_type = 1;	
			break;
		case raw:
			headimg_type = 2;
			break;
		}
        return headimg_type;
    }

    public static int getPlayingSnapshotSize() {
        MyApplication app = MyApplication.Instance();
        boolean isHighResolution = app.isHighResolution();
        return isHighResolution ? 15 : 14;
    }
    
}
