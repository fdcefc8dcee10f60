/*
 * Sets the reader's license key and tries to start its engine when the uni-app application is
 * created, so later initEngine calls from JavaScript can find the engine already loaded.
 */
package com.example.whyplugin.reader;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.tencent.tbs.reader.TbsFileInterfaceImpl;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class FileReaderProxy implements UniAppHookProxy {
    // uniapp程序初始化时获取applicationContext时进行初始化
    @Override
    public void onCreate(Application application) {
        Context applicationContext = application.getBaseContext();
        PackageManager pi =null;
        try {
            pi=applicationContext.getPackageManager();
        ApplicationInfo info = pi.getApplicationInfo(applicationContext.getPackageName (), PackageManager.GET_META_DATA);
        // 在 AndroidManifast.xml metaData LinchenseKey value
        String linchenseKey = info.metaData.getString("com.shunyu.reader.licensekey");
        TbsFileInterfaceImpl.setLicenseKey(linchenseKey);
        // 尝试初始化 fileReader 引擎
        if (!TbsFileInterfaceImpl.isEngineLoaded()) {
            TbsFileInterfaceImpl.initEngine(applicationContext);
        }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package name is rethrown unchecked, which stops app start-up.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onSubProcessCreate(Application app) {

    }
}
