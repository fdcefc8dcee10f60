/*
 * Exposes the same document reader as a uni-app module rather than a view. The reader is opened
 * with a null container, so this code places it in no page layout. initEngine loads the engine and
 * reports a status message, openFile checks the extension, builds the reader options and opens the
 * file, and closeFile shuts the reader. All three run on the UI thread, and results reach
 * JavaScript only through the callback.
 */
package com.example.whyplugin.reader;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FileReaderModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void initEngine(UniJSCallback callback) {
        // 引擎尚未加载时才初始化
        Context context = mUniSDKInstance.getContext();
        if (context != null && !TbsFileInterfaceImpl.isEngineLoaded()) {
            int result = TbsFileInterfaceImpl.initEngine(context);
            String mesg = "";
            // Unlisted result codes leave the message empty; the callback is skipped entirely when
            // the engine is already loaded or the context is null.
            switch (result) {
                case 103:
                case 305:
                    //检查设备网络是否连通
                    mesg = "请检查设备网络是否连通";
                    break;

                case 102:
                    mesg = "未设置licenseKey";
                    break;

                case 4001:
                    mesg = "请检查licenseKey是否正确";
                    break;

                case 4002:
                    mesg = "包名和licenseKey不匹配";
                    break;

                case 212:
                case 322:
                    mesg = "调用量包次数用完了";
                    break;
            }
            if (callback != null) {
                callback.invoke(mesg);
            }
        }

    }

    /**
     * Receives reader actions for every openFile call and ignores all of them.
     */
    ITbsReaderCallback readerCallback =new ITbsReaderCallback() {
        @Override
        public void onCallBackAction(Integer actionType, Object args, Object extra) {
        }
    };
    @UniJSMethod(uiThread = true)
    public void openFile(JSONObject options, UniJSCallback callback) {
        // options must not be null; missing keys come back as null and are passed on as they are.
        String filePath=options.getString("filePath");
        String fileExt=options.getString("fileExt");
        String navColor=options.getString("navColor");
        Boolean pptMode=options.getBoolean("pptMode");
        Bundle params=new Bundle();
        params.putString("filePath",filePath);
        params.putString("fileExt",fileExt);
        params.putString("tempPath","");
        // Optional settings are added only when given, so otherwise the reader keeps its own
        // defaults; the long-press menu is always turned on.
        if(navColor!=null) {
            params.putString("file_reader_top_bar_bg_color",navColor);
        }
        params.putBoolean("file_reader_enable_long_press_menu",true);
        if(pptMode!=null) {
            params.putBoolean("file_reader_is_ppt_page_mode_default",pptMode);
        }
        if(TbsFileInterfaceImpl.canOpenFileExt(fileExt)) {
            // Unlike the component, a null container is passed, so no host view is handed to the
            // reader.
            int code=TbsFileInterfaceImpl.getInstance().openFileReader(mUniSDKInstance.getContext(), params, readerCallback,null);
            // 0 means opened and sends nothing; other codes map to a message, and unlisted ones
            // fall to the unknown-error text.
            if(code!=0) {
                String msg="";
                switch (code){
                    case -3:
                        msg="未设置 filePath";
                        break;
                    case -4:
                        msg="未设置 fileExt";
                        break;
                    case -6:
                        msg="文件不存在";
                        break;
                    case -7:
                        msg="不支持的文件类型";
                        break;
                    case -8:
                        msg="文件流模式";
                        break;
                    default:
                        msg="未知错误";
                        break;
                }
                if(callback !=null) {
                    callback.invoke(msg);
                }
            }
        } else {
            if(callback !=null) {
                callback.invoke("不支持该类型");
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void closeFile() {
        TbsFileInterfaceImpl.getInstance().closeFileReader();
    }
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Closes the reader when the activity is destroyed.
        this.closeFile();
    }

}
