/*
 * Reads the plugin registration asset, runs each entry's start hook and indexes its plugins by
 * name, then walks -Dcalls, creating a plugin on first use and reusing it afterwards. Each call is
 * matched against the plugin's @UniJSMethod methods and invoked by reflection with arguments built
 * from the JSON, after which the main looper is idled. At the end every created plugin gets
 * onActivityDestroy, in creation order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the uni-app host's part for the plugins that dcloud_uniplugins.json registers. Each call of
 * -Dcalls is [plugin name, method, JSON arguments...]; the JS callback is added where the method
 * takes one, and it prints what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    private final Map<String, JSONObject> registered = new LinkedHashMap<>();
    /**
     * Plugins built so far, keyed by registered name; the insertion order is the order they are
     * destroyed in.
     */
    private final Map<String, Object> created = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (JSONObject entry : registration.getJSONArray("nativePlugins").toJavaList(JSONObject.class)) {
                if (entry.containsKey("hooksClass")) {
                    System.out.println("app start: " + entry.getString("hooksClass") + ".onCreate");
                    ((UniAppHookProxy) Class.forName(entry.getString("hooksClass")).newInstance()).onCreate(app);
                }
                for (JSONObject plugin : entry.getJSONArray("plugins").toJavaList(JSONObject.class)) {
                    registered.put(plugin.getString("name"), plugin);
                }
            }
        }
        Activity activity = Robolectric.setupActivity(Activity.class);
        UniSDKInstance instance = new UniSDKInstance(activity);
        for (Object item : JSON.parseArray(System.getProperty("calls", "[]"))) {
            JSONArray call = (JSONArray) item;
            String label = call.getString(0) + "." + call.getString(1);
            // A plugin is made once per name, so later calls on the same name act on the same
            // instance and share its state.
            Object plugin = created.containsKey(call.getString(0)) ? created.get(call.getString(0)) : create(call.getString(0), instance, activity);
            // Every public method with this name and the annotation is invoked, so overloads would
            // each run once for the call.
            for (Method method : plugin.getClass().getMethods()) {
                if (method.getName().equals(call.getString(1)) && method.isAnnotationPresent(UniJSMethod.class)) {
                    Class<?>[] types = method.getParameterTypes();
                    Object[] args = new Object[types.length];
                    // next walks the JSON arguments from index 2 while i walks the parameters, and
                    // a UniJSCallback parameter takes no JSON argument. For a method (JSONObject,
                    // UniJSCallback) and the call [name, method, {a:1}], args becomes [{a:1},
                    // printer]. Parameters left over once the JSON runs out stay null.
                    for (int i = 0, next = 2; i < types.length; i++) {
                        if (types[i] == UniJSCallback.class) {
                            args[i] = printer(label);
                        } else if (next < call.size()) {
                            args[i] = call.getObject(next++, types[i]);
                        }
                    }
                    System.out.println("call " + label + " " + JSON.toJSONString(call.subList(2, call.size())));
                    method.invoke(plugin, args);
                }
            }
            // Runs what the plugin posted to the main thread, so replies it delivers
            // asynchronously are printed before the next call.
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Object plugin : created.values()) {
            System.out.println("onActivityDestroy " + plugin.getClass().getSimpleName());
            if (plugin instanceof UniModule) {
                ((UniModule) plugin).onActivityDestroy();
            } else {
                ((UniComponent<?>) plugin).onActivityDestroy();
            }
        }
    }

    private Object create(String name, UniSDKInstance instance, Activity activity) throws Exception {
        JSONObject plugin = registered.get(name);
        Class<?> type = Class.forName(plugin.getString("class"));
        Object made;
        // Components need the three-argument constructor and get null for the parent and the data;
        // anything else is built as a module.
        if ("component".equals(plugin.getString("type"))) {
            UniComponent<?> component = (UniComponent<?>) type
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(instance, null, null);
            // Each component becomes the activity's whole content, replacing any earlier one.
            activity.setContentView(component.getHostView());
            made = component;
        } else {
            UniModule module = (UniModule) type.newInstance();
            // Modules are made with the no-argument constructor, so the instance is given through
            // this field instead.
            module.mUniSDKInstance = instance;
            made = module;
        }
        created.put(name, made);
        return made;
    }

    /**
     * Both kinds of reply print the label and the data as JSON, indented under the call that
     * caused them.
     */
    private static UniJSCallback printer(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println("  " + label + " invoke: " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println("  " + label + " invokeAndKeepAlive: " + JSON.toJSONString(data));
            }
        };
    }
}
