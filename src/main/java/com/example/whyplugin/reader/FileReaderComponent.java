/*
 * Hosts a document reader inside a uni-app page as a native component whose host view is a
 * FrameLayout with an inner container that receives the reader's view. JavaScript calls initEngine
 * to load the reader engine and get a status message, then openFile to show a file in that
 * container, and closeFile to clear it. mFlRoot is set when the host view is built and is used by
 * openFile and closeFile, so the host view must exist before either of them runs. Failures reach
 * JavaScript only as message strings passed to the given callback.
 */
package com.example.whyplugin.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class FileReaderComponent extends UniComponent<FrameLayout> {
    private boolean isDestroyed = false;
    /**
     * Inner container found in the inflated layout; the reader draws its content here and
     * closeFile empties it.
     */
    private FrameLayout mFlRoot;

    public FileReaderComponent(UniSDKInstance uniSDKInstance, AbsVContainer parent, AbsComponentData componentData) {
        super(uniSDKInstance, parent, componentData);
    }

    @Override
    protected FrameLayout initComponentHostView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root comes back detached and is returned as the
        // host view.
        @SuppressLint("ResourceType") View content = inflater.inflate(R.layout.file_view, null);
        mFlRoot = content.findViewById(R.id.content);
        // The cast needs the layout's root to be a FrameLayout, otherwise it throws
        // ClassCastException.
        return (FrameLayout)content;
    }


    @UniJSMethod(uiThread = true)
    public void initEngine(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        // Nothing happens, and the callback is not called, when the context is null or the engine
        // is already loaded.
        if (context != null && !TbsFileInterfaceImpl.isEngineLoaded()) {
            int result = TbsFileInterfaceImpl.initEngine(context);
            String mesg = "";
            // Codes not listed here, success included, leave the message empty, so the callback
            // then gets an empty string.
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
     * Shared by every openFile call; it ignores all reader actions.
     */
    ITbsReaderCallback readerCallback =new ITbsReaderCallback() {
        @Override
        public void onCallBackAction(Integer actionType, Object args, Object extra) {
        }
    };

    @UniJSMethod
    public void openFile(JSONObject options, UniJSCallback callback) {

        // options must not be null. A missing key gives a null string, and that null is put
        // into the bundle as is.
        String filePath=options.getString("filePath");
        String fileExt=options.getString("fileExt");
        // The bundle is finished inside the posted task, once the container height is known.
        Bundle params=new Bundle();
        params.putString("filePath",filePath);
        params.putString("fileExt",fileExt);
        params.putString("tempPath","");
        // 等待布局完成后再取容器高度
        mFlRoot.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Read after layout has run; a container that has not been laid out
                        // reports 0.
                        int height = mFlRoot.getHeight();
                        params.putInt("set_content_view_height",height);
                        // Unsupported extensions never reach the reader and get a fixed message
                        // instead.
                        if(TbsFileInterfaceImpl.canOpenFileExt(fileExt)) {
                                int code=TbsFileInterfaceImpl.getInstance().openFileReader(mUniSDKInstance.getContext(), params, readerCallback,mFlRoot);
                                // A code of 0 means the file opened and the callback is not
                                // called; for example -6 sends the file-missing message, and any
                                // unlisted code sends the unknown-error one.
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
                }
        );

    }


    @UniJSMethod(uiThread = true)
    public void closeFile() {
        // Child views are dropped before the reader is closed, so the container is empty
        // afterwards.
        mFlRoot.removeAllViews();
        TbsFileInterfaceImpl.getInstance().closeFileReader();
    }

    @Override
    public void onActivityDestroy() {
        // Activity 销毁时释放 View 引用
        super.onActivityDestroy();
        // The reader is closed and the container cleared together with the activity.
        this.closeFile();
    }


}
