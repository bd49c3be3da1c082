package com.peldelia.gamelunesdk.util;

import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.pojo.GLInitParam;

/**
 * 保存初始化参数和当前登陆用户。
 * Not an android.app.Application: ContextWrapper has a hidden getUser() returning UserHandle,
 * which android-all exposes to the compiler, so this getUser() could not override it.
 */
public class GLApplication {

	private static final GLApplication instance = new GLApplication();

	private GLInitParam initParam;
	private User user;

	public static GLApplication getInstance() {
		return instance;
	}

	public GLInitParam getInitParam() {
		return initParam;
	}

	public void setInitParam(GLInitParam initParam) {
		this.initParam = initParam;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void clearUser() {
		this.user = null;
	}

}
