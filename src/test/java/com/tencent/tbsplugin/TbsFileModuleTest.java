/*
 * Checks the JSON replies that TbsFileModule sends back to JS for each of its methods. Each test
 * uses a module built on a fresh activity, with the shared licence key cleared first. Every helper
 * call expects exactly one reply: it idles the main looper first so replies posted there are
 * counted, then compares the reply's JSON text.
 */
package com.tencent.tbsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.whyplugin.reader.FileReaderPluginTest.Replies;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TbsFileModuleTest {
    /**
     * The refusal both open methods give until an initialisation has succeeded.
     */
    private static final String NOT_INITIALISED = "{\"code\":-1,\"message\":\"SDK 未初始化，请先调用 initEngine 或 initEngineAsync\"}";
    private TbsFileModule module;

    @Before
    public void setUp() {
        module = new TbsFileModule();
        module.mUniSDKInstance = new UniSDKInstance(Robolectric.setupActivity(Activity.class));
        TbsFileInterfaceImpl.setLicenseKey(null);
    }

    /** Calls the method with the options as JS gives them and answers the one reply, as JSON. */
    private String call(BiConsumer<JSONObject, UniJSCallback> method, String options) {
        Replies replies = new Replies();
        // Null options are passed as null rather than an empty object, which is how the argument
        // checks are reached.
        method.accept(options == null ? null : JSON.parseObject(options), replies);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.got.size());
        return JSON.toJSONString(replies.got.get(0));
    }

    @Test
    public void setLicenseKeyNeedsAKey() {
        // Null options, an empty key and a set key each give their own code and message.
        assertEquals("{\"code\":-1,\"message\":\"参数不能为空\"}", call(module::setLicenseKey, null));
        assertEquals("{\"code\":-1,\"message\":\"licenseKey 不能为空\"}", call(module::setLicenseKey, "{licenseKey:''}"));
        assertEquals("{\"code\":0,\"message\":\"LicenseKey 设置成功\"}", call(module::setLicenseKey, "{licenseKey:'k'}"));
    }

    @Test
    public void initEngineReportsTheLicenceCode() {
        // Without a key the code is 102 and with one it is 4001, both with the same failure
        // message; a null context fails earlier, with -1.
        assertEquals("{\"code\":102,\"message\":\"SDK 初始化失败\"}", call(module::initEngine, "{}"));
        call(module::setLicenseKey, "{licenseKey:'k'}");
        assertEquals("{\"code\":4001,\"message\":\"SDK 初始化失败\"}", call(module::initEngine, "{}"));
        module.mUniSDKInstance = new UniSDKInstance(null);
        assertEquals("{\"code\":-1,\"message\":\"Context 为空\"}", call(module::initEngine, "{}"));
    }

    @Test
    public void initEngineAsyncReportsLater() {
        Replies replies = new Replies();
        module.initEngineAsync(new JSONObject(), replies);
        // The async variant posts its reply, so nothing arrives until the looper runs.
        assertTrue(replies.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"code\":102,\"message\":\"SDK 异步初始化失败\"}]", JSON.toJSONString(replies.got));
    }

    @Test
    public void isEngineLoadedAnswersNotLoaded() {
        assertEquals("{\"code\":0,\"isLoaded\":false}", call(module::isEngineLoaded, null));
    }

    @Test
    public void canOpenFileDropsTheDotAndCase() {
        // A leading dot is dropped and the extension lower-cased before it is checked and echoed
        // back.
        assertEquals("{\"code\":0,\"canOpen\":true,\"fileExt\":\"pdf\"}", call(module::canOpenFile, "{fileExt:'.PDF'}"));
        assertEquals("{\"code\":0,\"canOpen\":false,\"fileExt\":\"dwg\"}", call(module::canOpenFile, "{fileExt:'dwg'}"));
        assertEquals("{\"code\":-1,\"message\":\"fileExt 不能为空\"}", call(module::canOpenFile, "{}"));
    }

    @Test
    public void openingIsRefusedWhileTheEngineIsNotInitialised() {
        // The failed initEngine leaves the engine not initialised for the open calls.
        call(module::initEngine, "{}");
        assertEquals(NOT_INITIALISED, call(module::openFileReader, "{filePath:'/sdcard/a.docx'}"));
        assertEquals(NOT_INITIALISED, call(module::openFileReaderCustom, "{}"));
    }

    @Test
    public void closeFileReaderAnswersClosedAndDestroyCloses() {
        assertEquals("{\"code\":0,\"message\":\"文件阅读器已关闭\"}", call(module::closeFileReader, null));
        module.onActivityDestroy();
    }

    @Test
    public void gotoPageNeedsAPageIndexOfZeroOrMore() {
        String refused = "{\"code\":-1,\"message\":\"pageIndex 必须 >= 0\"}";
        // A missing pageIndex is refused the same way as -1.
        assertEquals(refused, call(module::gotoPage, "{}"));
        assertEquals(refused, call(module::gotoPage, "{pageIndex:-1}"));
        assertEquals("{\"code\":0,\"message\":\"跳转成功\"}", call(module::gotoPage, "{pageIndex:0}"));
    }

    @Test
    public void getCurrentPagePointsToThePageEvents() {
        // The reply is only checked for the word pageChanged, so its other fields are not pinned
        // down.
        assertTrue(call(module::getCurrentPage, null).contains("pageChanged"));
    }
}
