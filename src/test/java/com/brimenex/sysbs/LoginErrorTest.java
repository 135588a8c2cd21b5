/*
 * Checks the login screen's guards in order. An empty user name, then an empty password, are each
 * refused with their own toast. A filled form sent to a port where nothing listens must disable
 * the login button while the request runs, enable it again, toast the network message, store no
 * user id and start no next screen.
 */
package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginErrorTest extends AppTest {
	@Test
	public void emptyFieldsAndUnreachableServer() throws Exception {
		final LoginActivity activity = start(LoginActivity.class);
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals(activity.getString(R.string.user_is_empty), latestToast());

		((EditText) activity.findViewById(R.id.edt_user)).setText("zhangwei");
		activity.findViewById(R.id.login_btn).performClick();
		assertEquals(activity.getString(R.string.password_is_empty), latestToast());

		// Binding port 0 takes a free port from the system, and closing the socket at once leaves
		// an address that refuses connections.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		SysbsSetting.setSysbsServerAddr("127.0.0.1:" + socket.getLocalPort() + "/");
		((EditText) activity.findViewById(R.id.edt_password)).setText("123456");
		activity.findViewById(R.id.login_btn).performClick();
		assertFalse(activity.findViewById(R.id.login_btn).isEnabled());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.login_btn).isEnabled();
			}
		});
		waitForToast(R.string.login_check_net);
		assertEquals("", SysbsSetting.getUserId(RuntimeEnvironment.getApplication()));
		assertNull(startNext());
	}
}
