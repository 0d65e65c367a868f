/*
 * Holds the SDK settings produced by ConfigurationBuilder.build(): app key, credentials, status
 * callback, service-notification text and icon, modules keyed by name, and the run mode. It has no
 * logic of its own; each getter returns exactly what the matching setter stored.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public class Configuration {
	private String appKey;
	private String token;
	private String secret;
	/**
	 * Stays 0 unless the builder was given notification text.
	 */
	private int serviceNotificationIcon;
	private String serviceNotificationText;
	private StatusCallback statusCallback;
	private Map<String, Module> modules = new HashMap<>();
	private Mode mode;

	/**
	 * Package-private, so code outside this package gets instances through ConfigurationBuilder
	 * rather than creating them directly.
	 */
	Configuration() {}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public StatusCallback getStatusCallback() {
		return statusCallback;
	}

	public void setStatusCallback(StatusCallback statusCallback) {
		this.statusCallback = statusCallback;
	}

	public String getServiceNotificationText() {
		return serviceNotificationText;
	}

	public void setServiceNotificationText(String serviceNotificationText) {
		this.serviceNotificationText = serviceNotificationText;
	}

	public int getServiceNotificationIcon() {
		return serviceNotificationIcon;
	}

	public void setServiceNotificationIcon(int serviceNotificationIcon) {
		this.serviceNotificationIcon = serviceNotificationIcon;
	}

	public Map<String, Module> getModules() {
		return modules;
	}

	/**
	 * Stores the given map itself rather than a copy, so later changes to that map show up here.
	 */
	public void setModules(Map<String, Module> modules) {
		this.modules = modules;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return mode;
	}
}
