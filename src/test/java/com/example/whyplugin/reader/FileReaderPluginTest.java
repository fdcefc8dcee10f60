/*
 * Checks how the reader plugin's module, app-start hook and component answer JS, using Replies to
 * record every value a callback is given. Each test runs against a fresh Robolectric activity.
 * setUp first clears the licence key on TbsFileInterfaceImpl, so a key that one test sets can't
 * carry into the next. Module calls get a new FileReaderModule with its uni instance set by hand,
 * as a host would.
 */
package com.example.whyplugin.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileReaderPluginTest {
    /** A JS callback that keeps what it is given. */
    public static class Replies implements UniJSCallback {
        /**
         * Holds replies in arrival order from both invoke and invokeAndKeepAlive, so a test can
         * assert the exact list, including that it is empty.
         */
        public final List<Object> got = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            got.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            got.add(data);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        TbsFileInterfaceImpl.setLicenseKey(null);
    }

    private FileReaderModule module() {
        FileReaderModule module = new FileReaderModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        return module;
    }

    private List<Object> initEngine(FileReaderModule module) {
        Replies replies = new Replies();
        module.initEngine(replies);
        return replies.got;
    }

    private List<Object> openFile(String options) {
        Replies replies = new Replies();
        module().openFile(JSON.parseObject(options), replies);
        return replies.got;
    }

    @Test
    public void theAppStartHookSetsTheManifestsKey() {
        Application app = RuntimeEnvironment.getApplication();
        new FileReaderProxy().onCreate(app);
        // With no licence key in the manifest meta-data, initEngine replies that the key isn't
        // set.
        assertEquals(Collections.singletonList("未设置licenseKey"), initEngine(module()));

        // Puts a key into the app's own manifest meta-data and reruns the hook; the engine rejects
        // that key, so the reply now asks to check it instead.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.shunyu.reader.licensekey", "integrator-key");
        new FileReaderProxy().onCreate(app);
        assertEquals(Collections.singletonList("请检查licenseKey是否正确"), initEngine(module()));
    }

    @Test
    public void initEngineAnswersOnlyWithAContext() {
        FileReaderModule noContext = new FileReaderModule();
        noContext.mUniSDKInstance = new UniSDKInstance(null);
        // With a null context initEngine sends no reply at all.
        assertTrue(initEngine(noContext).isEmpty());
    }

    @Test
    public void openFileAnswersOnlyFailures() throws Exception {
        String pdf = JSON.toJSONString(folder.newFile("a.pdf").getPath());
        // The checks run in this order: the extension first, even with a real file, then a missing
        // filePath, then a path that doesn't exist.
        assertEquals(Collections.singletonList("不支持该类型"), openFile("{filePath:" + pdf + ",fileExt:'dwg'}"));
        assertEquals(Collections.singletonList("未设置 filePath"), openFile("{fileExt:'pdf'}"));
        assertEquals(Collections.singletonList("文件不存在"), openFile("{filePath:'/none/a.pdf',fileExt:'pdf'}"));
        // past the checks, the licence stand-in never has an engine to show the file with
        assertEquals(Collections.singletonList("未知错误"), openFile("{filePath:" + pdf + ",fileExt:'pdf',navColor:'#303030',pptMode:true}"));
    }

    @Test
    public void closeFileAndDestroyAnswerNothing() {
        FileReaderModule module = module();
        module.closeFile();
        module.onActivityDestroy();
    }

    @Test
    public void theComponentOpensIntoItsContentFrameAfterLayout() throws Exception {
        FileReaderComponent component = new FileReaderComponent(new UniSDKInstance(activity), null, null);
        FrameLayout host = component.getHostView();
        activity.setContentView(host);
        FrameLayout content = host.findViewById(R.id.content);

        Replies opened = new Replies();
        // The component posts its open, so the callback stays empty until the main looper idles
        // and only then reports the missing file.
        component.openFile(JSON.parseObject("{filePath:" + JSON.toJSONString(new File("/none/a.docx").getPath()) + ",fileExt:'docx'}"), opened);
        assertTrue(opened.got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("文件不存在"), opened.got);

        Replies init = new Replies();
        // initEngine on the component answers at once, unlike openFile.
        component.initEngine(init);
        assertEquals(Collections.singletonList("未设置licenseKey"), init.got);

        // A child added by hand shows that destroying the component empties its content frame.
        content.addView(new View(activity));
        component.onActivityDestroy();
        assertEquals(0, content.getChildCount());
    }
}
