/*
 * Minimal Service whose onBind returns null, so it cannot be bound.
 */
package com.quadano.zk.servers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** 启动时开启的后台服务 */
public class MserServes extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
