/*
 * Holds a major.minor.sub version and a product id, built from numbers or parsed from strings such
 * as "v1.2.3". compareTo orders by major, then minor, then sub, and toString leaves sub out when
 * it is 0.
 */
package com.pelriria.seahorseremote.Bootloader;

public class Version {
	int major;
	int minor;
	int sub;
	int productId;
	String upgradeFile;
	
	public int getProductId() {
		return productId;
	}
	
	// Default Constructor
	public Version() {
		major = 0;
		minor = 0;
		sub = 0;
		upgradeFile = "";
	}
	
	// Construct from Int
	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
		sub = 0;
		upgradeFile = "";
	}
	
	// Construct from Int (including Product ID)
	public Version(int major, int minor, int productId) {
		this.major = major;
		this.minor = minor;
		this.productId = productId;
		sub = 0;
		upgradeFile = "";
	}
	
	// Construct from String
	public Version(String vs) {
		loadVersionString(vs);
	}
	
	// Populate from String
	public void loadVersionString(String vs) {
		try {
			// Remove 'v's so that "v1.0" parses as 1.0
			vs = vs.replace("v", "");
			String[] parts = vs.split("\\.");
			if (parts.length >= 2) {
				major = (char)Integer.parseInt(parts[0]);
				minor = (char)Integer.parseInt(parts[1]);
				if (parts.length >= 3) {
					sub = (char)Integer.parseInt(parts[2]);
				} else {
					sub = 0;
				}
			}
		} catch (Exception e) {}
	}
	
	@Override
	public String toString() {
		return "v" + major + "." + minor + (sub > 0 ? "."+sub : "");
	}
	
	public int compareTo(Version b) {
		if (this.major > b.major) {
			return 1;
		}
		if (this.major < b.major) {
			return -1;
		}
		if (this.minor > b.minor) {
			return 1;
		}
		if (this.minor < b.minor) {
			return -1;
		}
		if (this.sub > b.sub) {
			return 1;
		}
		if (this.sub < b.sub) {
			return -1;
		}
		return 0;
	}
}
