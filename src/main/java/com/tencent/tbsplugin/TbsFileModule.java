/*
 * Exposes a file-preview reader engine to uni-app JavaScript. Each @UniJSMethod takes a JSON
 * options object and answers through a UniJSCallback with a JSON result whose code is 0 on
 * success. Callers load the engine with initEngine or initEngineAsync. Both write the static
 * isEngineInitialized flag, which checkInitialized reads together with the engine's live load
 * state before openFileReader may run. openFileReader validates the path and extension, builds a
 * Bundle and forwards reader events to the same kept-alive JS callback, while closeFileReader,
 * gotoPage and onActivityDestroy act on the shared reader instance.
 */
package com.tencent.tbsplugin;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.tbs.reader.ITbsReaderCallback;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Tbs 文件预览 uni-app 模块
 * 提供文件预览功能的 JS 接口
 */
public class TbsFileModule extends UniModule {
    
    private static final String TAG = "TbsFileModule";
    
    // SDK 初始化状态
    private static boolean isEngineInitialized = false;
    /**
     * Both fields are static, so the initialization state is shared by every instance of this
     * module in the process. The code stays -1 until an init path stores a result.
     */
    private static int initResultCode = -1;
    
    /**
     * 获取上下文
     */
    private Context getContext() {
        // Returns null when no uni-app SDK instance is bound; initEngine and initEngineAsync turn
        // that into a "Context 为空" error.
        if (mUniSDKInstance != null) {
            return mUniSDKInstance.getContext();
        }
        return null;
    }
    
    /**
     * 获取 Activity
     */
    private Activity getActivity() {
        // Only an Activity context qualifies, and any other Context gives null. openFileReader
        // then reports "Activity 为空", since it passes this Activity to the reader and uses it for
        // the temp directory.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            return (Activity) mUniSDKInstance.getContext();
        }
        return null;
    }

    /**
     * 设置 LicenseKey
     */
    @UniJSMethod(uiThread = true)
    public void setLicenseKey(JSONObject options, UniJSCallback callback) {
        // Every error path here replies through callbackError with code -1, and a missing or empty
        // licenseKey is rejected before the SDK is touched.
        if (options == null) {
            callbackError(callback, -1, "参数不能为空");
            return;
        }

        String licenseKey = options.getString("licenseKey");
        if (TextUtils.isEmpty(licenseKey)) {
            callbackError(callback, -1, "licenseKey 不能为空");
            return;
        }

        try {
            // Any exception from the SDK is turned into a -1 error reply rather than propagating
            // to the bridge.
            TbsFileInterfaceImpl.setLicenseKey(licenseKey);
            Log.i(TAG, "LicenseKey 设置成功");
            callbackSuccess(callback, "LicenseKey 设置成功");
        } catch (Exception e) {
            Log.e(TAG, "设置 LicenseKey 失败: " + e.getMessage());
            callbackError(callback, -1, "设置 LicenseKey 失败: " + e.getMessage());
        }
    }

    /**
     * 初始化 Tbs SDK
     */
    @UniJSMethod(uiThread = false)
    public void initEngine(JSONObject options, UniJSCallback callback) {
        // Runs off the UI thread (uiThread = false) because initEngine below loads the engine
        // synchronously and returns only once it has a result code.
        Context context = getContext();
        if (context == null) {
            callbackError(callback, -1, "Context 为空");
            return;
        }

        // 检查是否已加载
        if (TbsFileInterfaceImpl.isEngineLoaded()) {
            // If the engine is already loaded, for example by an earlier call from another page,
            // this short-circuits to success and still sets the static flag. That lets
            // checkInitialized pass even though this instance never ran the init itself.
            isEngineInitialized = true;
            initResultCode = 0;
            callbackSuccess(callback, "SDK 已加载");
            return;
        }

        try {
            // A result of 0 is success. Any other value is passed unchanged as the reply code, so
            // a result of 2 reaches JS as {code: 2, message: "SDK 初始化失败"}, unlike the -1 used for
            // module-level errors.
            int result = TbsFileInterfaceImpl.initEngine(context);
            initResultCode = result;
            isEngineInitialized = (result == 0);

            if (result == 0) {
                Log.i(TAG, "SDK 初始化成功");
                callbackSuccess(callback, "SDK 初始化成功");
            } else {
                Log.e(TAG, "SDK 初始化失败，错误码: " + result);
                callbackError(callback, result, "SDK 初始化失败");
            }
        } catch (Exception e) {
            // If initEngine throws, the two assignments above are skipped, so the static flag and
            // code keep whatever values they had before this call.
            Log.e(TAG, "初始化异常: " + e.getMessage());
            callbackError(callback, -1, "初始化异常: " + e.getMessage());
        }
    }
    
    /**
     * 异步初始化 Tbs SDK
     */
    @UniJSMethod(uiThread = true)
    public void initEngineAsync(JSONObject options, UniJSCallback callback) {
        // Performs the same early checks as initEngine, but the load result arrives later through
        // readerCallback, so the JS callback fires after this method has returned.
        Context context = getContext();
        if (context == null) {
            callbackError(callback, -1, "Context 为空");
            return;
        }

        // 检查是否已加载
        if (TbsFileInterfaceImpl.isEngineLoaded()) {
            isEngineInitialized = true;
            // The already-loaded reply is built inline rather than via callbackSuccess, but it has
            // the same {code, message} shape.
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("message", "SDK 已加载");
            if (callback != null) {
                callback.invoke(result);
            }
            return;
        }

        // The SDK may report several action types through this listener. Only 7002 is treated as
        // the init result; every other type is just logged.
        ITbsReaderCallback readerCallback = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object extra) {
                Log.i(TAG, "initEngineAsync actionType=" + actionType + ", args=" + args);

                if (7002 == actionType.intValue()) {
                    // args 是 int 类型的错误码
                    int code = (int) args;
                    // The reported code updates shared state exactly as the synchronous path does.
                    // 0 sets isEngineInitialized true, and any other value sets it false, which
                    // makes checkInitialized refuse later openFileReader calls.
                    initResultCode = code;
                    isEngineInitialized = (code == 0);

                    JSONObject result = new JSONObject();
                    result.put("code", code);

                    if (code == 0) {
                        result.put("message", "SDK 异步初始化成功");
                        Log.i(TAG, "SDK 异步初始化成功");
                    } else {
                        result.put("message", "SDK 异步初始化失败");
                        Log.e(TAG, "SDK 异步初始化失败，错误码: " + code);
                    }

                    if (callback != null) {
                        callback.invoke(result);
                    }
                }
            }
        };

        try {
            // If starting the async load throws, this catch replies with a -1 error straight away.
            TbsFileInterfaceImpl.initEngineAsync(context, readerCallback);
        } catch (Exception e) {
            Log.e(TAG, "异步初始化异常: " + e.getMessage());
            callbackError(callback, -1, "异步初始化异常: " + e.getMessage());
        }
    }
    
    /**
     * 检查文件类型是否支持
     * @param options { fileExt: 文件扩展名 }
     */
    @UniJSMethod(uiThread = false)
    public void canOpenFile(JSONObject options, UniJSCallback callback) {
        // No initialization check runs here; after validation, the extension goes straight to
        // canOpenFileExt.
        if (options == null) {
            callbackError(callback, -1, "参数不能为空");
            return;
        }

        String fileExt = options.getString("fileExt");
        if (TextUtils.isEmpty(fileExt)) {
            callbackError(callback, -1, "fileExt 不能为空");
            return;
        }

        // 去掉点号
        fileExt = fileExt.replace(".", "").toLowerCase();

        // The extension was normalized above by deleting every dot and lowercasing, so ".PDF"
        // becomes "pdf" and "tar.gz" becomes "targz". The normalized value is echoed back as
        // fileExt so JS sees what was actually checked.
        boolean canOpen = TbsFileInterfaceImpl.canOpenFileExt(fileExt);

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("canOpen", canOpen);
        result.put("fileExt", fileExt);

        if (callback != null) {
            callback.invoke(result);
        }
    }
    
    /**
     * 打开文件（使用 SDK 默认 UI）
     * @param options {
     *   filePath: 文件路径（必填）,
     *   fileExt: 文件扩展名（可选，不传则从路径识别）,
     *   tempPath: 临时目录（可选）,
     *   topBarBgColor: 顶部栏背景色（可选）
     *   topBarHeight: 顶部栏高度（可选）
     * }
     */
    @UniJSMethod(uiThread = true)
    public void openFileReader(JSONObject options, UniJSCallback callback) {
        // The initialization check comes first, so an uninitialized engine is reported even when
        // options are also missing.
        if (!checkInitialized(callback)) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            callbackError(callback, -1, "Activity 为空");
            return;
        }

        if (options == null) {
            callbackError(callback, -1, "参数不能为空");
            return;
        }

        String filePath = options.getString("filePath");
        String fileExt = options.getString("fileExt");
        String tempPath = options.getString("tempPath");

        if (TextUtils.isEmpty(filePath)) {
            callbackError(callback, -1, "filePath 不能为空");
            return;
        }

        // 如果未传入 fileExt，从文件路径提取
        if (TextUtils.isEmpty(fileExt)) {
            // Falls back to the text after the last dot, so "/sdcard/Download/report.DOCX" gives
            // "DOCX", lowercased below. The dotIndex > 0 test leaves fileExt empty when the path
            // has no dot or only a leading one, and the next check then fails.
            int dotIndex = filePath.lastIndexOf(".");
            if (dotIndex > 0) {
                fileExt = filePath.substring(dotIndex + 1);
            }
        }

        if (TextUtils.isEmpty(fileExt)) {
            callbackError(callback, -1, "无法识别文件类型");
            return;
        }

        // 去掉点号
        fileExt = fileExt.replace(".", "").toLowerCase();

        // 检查是否支持
        if (!TbsFileInterfaceImpl.canOpenFileExt(fileExt)) {
            // Unsupported extensions are rejected here, before any temp directory or Bundle is
            // prepared.
            callbackError(callback, -1, "不支持的文件格式: " + fileExt);
            return;
        }

        // 默认临时目录
        if (TextUtils.isEmpty(tempPath)) {
            // Without a tempPath, the app-specific external directory "tbs_temp" is used;
            // getExternalFilesDir creates it if it does not exist yet.
            tempPath = activity.getExternalFilesDir("tbs_temp").getAbsolutePath();
        }

        // 构建参数 Bundle
        Bundle bundle = new Bundle();
        // The Bundle carries the normalized lowercase extension, not the raw option value.
        bundle.putString("filePath", filePath);
        bundle.putString("fileExt", fileExt);
        bundle.putString("tempPath", tempPath);

        // 自定义顶部栏样式（可选）
        // 顶部栏背景色
        String topBarBgColor = options.getString("topBarBgColor");
        if (!TextUtils.isEmpty(topBarBgColor)) {
            // The color string is passed through unchecked. When it is missing or empty, the key
            // is left out of the Bundle entirely.
            bundle.putString("file_reader_top_bar_bg_color", topBarBgColor);
        }

        // 顶部栏高度
        Integer topBarHeight = options.getInteger("topBarHeight");
        if (topBarHeight != null) {
            // Only a non-null height is added, so omitting topBarHeight leaves this key absent
            // from the Bundle.
            bundle.putInt("file_reader_top_bar_hight", topBarHeight);
        }

        // 回调监听
        ITbsReaderCallback readerCallback = new ITbsReaderCallback() {
            @Override
            public void onCallBackAction(Integer actionType, Object args, Object extra) {
                // Every event is forwarded, matched or not. Unmatched action types reach JS with
                // actionType and, when present, args as a string, but with no event field.
                Log.i(TAG, "Reader actionType=" + actionType + ", args=" + args);

                // 返回事件给 JS 层，使用 invokeAndKeepAlive 保持回调活跃以接收多次回调
                JSONObject result = new JSONObject();
                result.put("actionType", actionType);
                if (args != null) {
                    result.put("args", args.toString());
                }

                // 阅读器容器事件（打开 / 关闭）
                if (7000 == actionType.intValue()) {
                    // For action 7000, a Bundle's typeId decides the event. 1 closes the shared
                    // reader and reports fileClosed, 0 reports fileOpened, and any other typeId is
                    // forwarded with only typeId and typeDes.
                    if (args instanceof Bundle) {
                        Bundle b = (Bundle) args;
                        int typeId = b.getInt("typeId");
                        String typeDes = b.getString("typeDes");
                        result.put("typeId", typeId);
                        result.put("typeDes", typeDes);

                        if (1 == typeId) {
                            TbsFileInterfaceImpl.getInstance().closeFileReader();
                            result.put("event", "fileClosed");
                        } else if (0 == typeId) {
                            result.put("event", "fileOpened");
                        }
                    }
                } else if (5048 == actionType.intValue()) {
                    // 页码变化
                    if (args instanceof Bundle) {
                        Bundle b = (Bundle) args;
                        // Bundle.getInt returns 0 for a missing key, so an event lacking cur_page
                        // or page_count reports 0 instead of failing.
                        int currentPage = b.getInt("cur_page");
                        int totalPages = b.getInt("page_count");
                        result.put("currentPage", currentPage);
                        result.put("totalPages", totalPages);
                        result.put("event", "pageChanged");
                    }
                } else if (12 == actionType.intValue()) {
                    // Each of these action codes maps to exactly one event name; any args was
                    // already attached as a string above.
                    result.put("event", "canDisplay");
                } else if (3000 == actionType.intValue()) {
                    result.put("event", "click");
                } else if (3001 == actionType.intValue()) {
                    result.put("event", "scrollBegin");
                } else if (3002 == actionType.intValue()) {
                    result.put("event", "scrollEnd");
                } else if (3004 == actionType.intValue()) {
                    result.put("event", "scaleBegin");
                } else if (3005 == actionType.intValue()) {
                    result.put("event", "scaleEnd");
                }

                // 使用 invokeAndKeepAlive 保持回调活跃，可以多次回调
                if (callback != null) {
                    // invokeAndKeepAlive lets this same JS callback receive every later event,
                    // whereas callbackError and callbackSuccess use plain invoke.
                    callback.invokeAndKeepAlive(result);
                }
            }
        };

        try {
            // A nonzero return means the reader did not open, and it is reported with the SDK's
            // code. On success, the {code: 0} reply also uses invokeAndKeepAlive, so JS must tell
            // it apart from later event objects, which carry actionType.
            int result = TbsFileInterfaceImpl.getInstance().openFileReader(activity, bundle, readerCallback, null);
            if (result != 0) {
                callbackError(callback, result, "打开文件失败，错误码: " + result);
                return;
            }

            JSONObject ret = new JSONObject();
            ret.put("code", 0);
            ret.put("message", "文件打开成功");
            callback.invokeAndKeepAlive(ret);
        } catch (Exception e) {
            Log.e(TAG, "打开文件异常: " + e.getMessage());
            callbackError(callback, -1, "打开文件异常: " + e.getMessage());
        }
    }
    
    /**
     * 打开文件（外部 Layout 模式，适合自定义 UI）
     * 注意：此模式需要在原生代码中配合使用
     */
    @UniJSMethod(uiThread = true)
    public void openFileReaderCustom(JSONObject options, UniJSCallback callback) {
        // Only the initialization check runs here. Whether or not it passes, the caller receives a
        // -1 error, because this method opens nothing.
        if (!checkInitialized(callback)) {
            return;
        }
        
        // 外部 Layout 模式需要在原生 Activity 中实现
        callbackError(callback, -1, "自定义 Layout 模式请参考原生 Activity 实现");
    }
    
    /**
     * 关闭文件阅读器
     */
    @UniJSMethod(uiThread = true)
    public void closeFileReader(JSONObject options, UniJSCallback callback) {
        // Closing has no initialization check, and any SDK exception becomes a -1 error reply.
        try {
            TbsFileInterfaceImpl.getInstance().closeFileReader();
            callbackSuccess(callback, "文件阅读器已关闭");
        } catch (Exception e) {
            callbackError(callback, -1, "关闭失败: " + e.getMessage());
        }
    }
    
    /**
     * 跳转到指定页
     * @param options { pageIndex: 页码（从 0 开始） }
     */
    @UniJSMethod(uiThread = true)
    public void gotoPage(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            callbackError(callback, -1, "参数不能为空");
            return;
        }
        
        // pageIndex is zero-based and must be present and non-negative. It is sent to gotoPosition
        // under the Bundle key "progress", with no initialization check.
        Integer pageIndex = options.getInteger("pageIndex");
        if (pageIndex == null || pageIndex < 0) {
            callbackError(callback, -1, "pageIndex 必须 >= 0");
            return;
        }
        
        Bundle bundle = new Bundle();
        bundle.putInt("progress", pageIndex);
        
        try {
            TbsFileInterfaceImpl.getInstance().gotoPosition(bundle);
            callbackSuccess(callback, "跳转成功");
        } catch (Exception e) {
            callbackError(callback, -1, "跳转失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取当前页码
     * 注意：需要在 openFileReader 的回调中监听页码变化事件来获取
     */
    @UniJSMethod(uiThread = false)
    public void getCurrentPage(JSONObject options, UniJSCallback callback) {
        // 此方法需要在回调中实现，这里返回提示
        JSONObject result = new JSONObject();
        // Always replies with code 0 and a hint instead of a page number. The current page is only
        // reported through pageChanged events on openFileReader's callback.
        result.put("code", 0);
        result.put("message", "请通过 openFileReader 的回调监听 pageChanged 事件获取页码");
        
        if (callback != null) {
            callback.invoke(result);
        }
    }
    
    /**
     * 判断文件引擎是否已加载
     */
    @UniJSMethod(uiThread = false)
    public void isEngineLoaded(JSONObject options, UniJSCallback callback) {
        // Reports only the SDK's live load state, not the module flag. It can therefore be true
        // while openFileReader still refuses, for example when the engine is loaded but an init
        // path last recorded a nonzero code.
        boolean loaded = TbsFileInterfaceImpl.isEngineLoaded();
        
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("isLoaded", loaded);
        
        if (callback != null) {
            callback.invoke(result);
        }
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 检查是否已初始化
     */
    private boolean checkInitialized(UniJSCallback callback) {
        // Both conditions must hold: the static flag must have been set by an init path, and the
        // engine must still report itself loaded at this moment.
        if (!isEngineInitialized || !TbsFileInterfaceImpl.isEngineLoaded()) {
            callbackError(callback, -1, "SDK 未初始化，请先调用 initEngine 或 initEngineAsync");
            return false;
        }
        return true;
    }
    
    /**
     * 成功回调
     */
    private void callbackSuccess(UniJSCallback callback, String message) {
        // A null callback makes the reply a no-op; otherwise a single {code: 0, message} object is
        // delivered.
        if (callback == null) return;
        
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("message", message);
        callback.invoke(result);
    }
    
    /**
     * 错误回调
     */
    private void callbackError(UniJSCallback callback, int code, String message) {
        if (callback == null) return;
        
        // Errors share the success shape, so JS distinguishes them by code. It is -1 for module
        // checks and caught exceptions, or the SDK's own nonzero code passed through.
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        callback.invoke(result);
    }
    
    /**
     * 生命周期：Activity 销毁时关闭阅读器
     */
    @Override
    public void onActivityDestroy() {
        // The superclass hook runs first, then the shared reader is closed so it does not outlive
        // the hosting Activity. Failures are only logged.
        super.onActivityDestroy();
        try {
            TbsFileInterfaceImpl.getInstance().closeFileReader();
        } catch (Exception e) {
            Log.e(TAG, "onActivityDestroy error: " + e.getMessage());
        }
    }
}
