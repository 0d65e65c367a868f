/*
 * Collects SDK settings through chained calls and copies them into a new Configuration in build().
 * Each with/add method stores its value and returns this. The mode starts as FOREGROUND_ONLY and
 * switches to BACKGROUND once a module named "BACKGROUND" is added.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public class ConfigurationBuilder {
	private String appKey;
	private String token;
	private String secret;
	private StatusCallback statusCallback;
	private String serviceNotificationText;
	private int serviceNotificationIcon;
	private final Map<String, Module> modules = new HashMap<>();
	private Mode mode = Mode.FOREGROUND_ONLY;

	public ConfigurationBuilder withAppKey(String appKey) {
		this.appKey = appKey;

		return this;
	}

	public ConfigurationBuilder withToken(String token) {
		this.token = token;

		return this;
	}

	public ConfigurationBuilder withSecret(String secret) {
		this.secret = secret;

		return this;
	}

	public ConfigurationBuilder withStatusCallback(StatusCallback statusCallback) {
		this.statusCallback = statusCallback;

		return this;
	}

	public ConfigurationBuilder withServiceNotificationInfo(String serviceNotificationText, int serviceNotificationIcon) {
		this.serviceNotificationText = serviceNotificationText;
		this.serviceNotificationIcon = serviceNotificationIcon;

		return this;
	}

	/**
	 * Modules are keyed by getName(), so adding a second module with the same name replaces the
	 * first. The switch to BACKGROUND is one-way; nothing here sets FOREGROUND_ONLY again.
	 */
	public ConfigurationBuilder addModule(Module module) {
		if (module.getName().equals("BACKGROUND")) {
			mode = Mode.BACKGROUND;
		}

		modules.put(module.getName(), module);
		return this;
	}

	public Configuration build() {
		Configuration configuration = new Configuration();
		configuration.setAppKey(appKey);
		configuration.setToken(token);
		configuration.setSecret(secret);
		configuration.setStatusCallback(statusCallback);

		// The icon is copied only together with the text. Without text, the Configuration keeps
		// its defaults of null and 0.
		if (serviceNotificationText != null) {
			configuration.setServiceNotificationText(serviceNotificationText);
			configuration.setServiceNotificationIcon(serviceNotificationIcon);
		}

		// The builder's own map is handed over, so modules added after build() also appear in
		// configurations already built by this builder.
		configuration.setModules(modules);
		configuration.setMode(mode);

		return configuration;
	}
}
