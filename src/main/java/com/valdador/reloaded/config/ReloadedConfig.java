package com.valdador.reloaded.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Loaded configuration from valdador-reloaded.xml file.
 *
 */
public class ReloadedConfig {

	/**
	 * Matches ${name}. Group 1 is the name without the braces.
	 */
	private static final String propertyHolder = "\\$\\{([^\\{\\}]+)\\}";
	
	// names and values of properties
	private Map<String, String> properties;
	
	// list all paths to watch
	private List<String> directories;
	
	public ReloadedConfig(Map<String, String> properties, List<String> directories) {
		this.properties = properties;
		
		// parse properties in directories
		this.directories = new ArrayList<String>();
		Pattern pattern = Pattern.compile(propertyHolder);
		for (String dir : directories) {
			Matcher matcher = pattern.matcher(dir);
			while (matcher.find()) {
				String holder = matcher.group(0);
				String prop = matcher.group(1);
				// Every occurrence is replaced. For example, "${home}/classes" with home=/opt
				// gives "/opt/classes". A name missing from properties makes replace throw
				// NullPointerException.
				dir = dir.replace(holder, properties.get(prop));
			}
			this.directories.add(dir);
		}
	}

	
	
	/**
	 * @return the properties
	 */
	public Map<String, String> getProperties() {
		return properties;
	}

	/**
	 * @return the directories
	 */
	public List<String> getDirectories() {
		return directories;
	}
	
}
