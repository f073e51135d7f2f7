package argo.agent.apacheconfparser.parser;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A directive: its type as written (e.g. "ErrorLog"), its values (double-quoted values keep their
 * quotes) and the line it was read from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Directive {

	private String type;

	private List<String> values = new ArrayList<String>();

	private ConfigurationLine configurationLine;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public ConfigurationLine getConfigurationLine() {
		return configurationLine;
	}

	public void setConfigurationLine(ConfigurationLine configurationLine) {
		this.configurationLine = configurationLine;
	}

	/**
	 * The directive as a configuration line: the type and the values, separated by one space.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type);
		for (String value : values) {
			sb.append(' ').append(value);
		}
		return sb.toString();
	}

}
