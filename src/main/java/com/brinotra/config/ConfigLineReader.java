/*
 * Each call handles one line and writes a recognised value straight into a static Config field.
 * The current section is kept in cfgSection between calls, so lines must arrive in file order and
 * one reader should serve one file. Section and key names match in any case; unknown sections and
 * keys are ignored.
 */
package com.brinotra.config;

import com.brinotra.util.FileUtil;
import com.brinotra.util.StringUtil;

/**
 * Reads the INI config file line by line into Config: "[Section]" lines start a section, "key=value"
 * lines set a value, and lines outside a known section or under [Comments] are skipped. A value that
 * does not parse keeps the current setting.
 */
public class ConfigLineReader implements FileUtil.ReadLineListenner {

	/**
	 * Null until the first section header; until then every key=value line is dropped.
	 */
	String cfgSection = null;

	public void readLine(String line) {
		String s = line.trim();
		int len = s.length();
		if (len <= 0)
			return;

		// [XXXX]
		if (len > 2 && s.charAt(0) == '[' && s.charAt(len - 1) == ']') {
			// A header needs more than two characters, so "[]" is not one; spaces inside the
			// brackets are trimmed, so "[ UI ]" names UI.
			cfgSection = s.substring(1, len - 1).trim();
			return;
		}

		if (StringUtil.isEmpty(cfgSection) || cfgSection.equalsIgnoreCase("Comments"))
			return;

		// AAA=BBB
		String[] ar = StringUtil.separate(s, "=");
		// Lines that do not split into exactly two parts at '=' are skipped.
		if (ar == null || ar.length != 2)
			return;
		String key = ar[0];
		String value = ar[1];

		if (cfgSection.equalsIgnoreCase("UI")) {
			// Each numeric setting passes its current value as the fallback, so "abc" leaves it
			// unchanged. ShowLogo is true only for 1: "0" or "2" turn it off, and an unparsable
			// value keeps it.
			if (key.equalsIgnoreCase("RoutingMode"))
				Config.RoutingMode = StringUtil.parseInt(value, Config.RoutingMode);
			else if (key.equalsIgnoreCase("RoutingMinInterval"))
				Config.RoutingMinInterval = StringUtil.parseInt(value, Config.RoutingMinInterval);
			else if (key.equalsIgnoreCase("RoutingDistancePerStep"))
				Config.RoutingDistancePerStep = StringUtil.parseFloat(value, Config.RoutingDistancePerStep);
			else if (key.equalsIgnoreCase("InitViewRange"))
				Config.InitViewRange = StringUtil.parseInt(value, Config.InitViewRange);
			else if (key.equalsIgnoreCase("MinWidth2ShowName"))
				Config.MapViewMinWidth2ShowName = StringUtil.parseInt(value, Config.MapViewMinWidth2ShowName);
			else if (key.equalsIgnoreCase("MaxLines2ShowName"))
				Config.MapViewMaxLines2ShowName = StringUtil.parseInt(value, Config.MapViewMaxLines2ShowName);
			else if (key.equalsIgnoreCase("MinFontSize2ShowName"))
				Config.MapViewMinFontSize2ShowName = StringUtil.parseInt(value, Config.MapViewMinFontSize2ShowName);
			else if (key.equalsIgnoreCase("MaxFontSize2ShowName"))
				Config.MapViewMaxFontSize2ShowName = StringUtil.parseInt(value, Config.MapViewMaxFontSize2ShowName);
			else if (key.equalsIgnoreCase("NavLineColor"))
				Config.MapViewNavLineColor = StringUtil.parseInt(value, Config.MapViewNavLineColor);
			else if (key.equalsIgnoreCase("NavLineWidth"))
				Config.MapViewNavLineWidth = StringUtil.parseInt(value, Config.MapViewNavLineWidth);
			else if (key.equalsIgnoreCase("ShowLogo"))
				Config.MapViewShowLogo = StringUtil.parseInt(value, Config.MapViewShowLogo ? 1 : 0) == 1;
		}
		else if (cfgSection.equalsIgnoreCase("Url")) {
			// The URL is stored as written, with no parsing.
			if (key.equalsIgnoreCase("LogoBaseUrl"))
				Config.LogoBaseUrl = value;
		}
		else if (cfgSection.equalsIgnoreCase("Locate")) {
			// Interval is clamped after parsing: 500 becomes 1000, 2000 stays, and an unparsable
			// value keeps the current one but still gets the 1000 floor.
			if (key.equalsIgnoreCase("SsidFilter"))
				Config.SsidFilter = value;
			else if (key.equalsIgnoreCase("SampleTimes"))
				Config.LocSampleTimes = StringUtil.parseInt(value, Config.LocSampleTimes);
			else if (key.equalsIgnoreCase("SampleMode"))
				Config.LocSampleMode = StringUtil.parseInt(value, Config.LocSampleMode);
			else if (key.equalsIgnoreCase("SampleDuration"))
				Config.LocSampleDuration = StringUtil.parseInt(value, Config.LocSampleDuration);
			else if (key.equalsIgnoreCase("FilterStrength"))
				Config.LocFilterStrength = StringUtil.parseInt(value, Config.LocFilterStrength);
			else if (key.equalsIgnoreCase("Interval"))
				// 最小间隔1000毫秒
				Config.LocIntervalPerRequest = Math.max(1000,
						StringUtil.parseInt(value, Config.LocIntervalPerRequest));
		}
		else if (cfgSection.equalsIgnoreCase("Diag")) {
			// DebugMode and the probe settings are plain integers with the same fallback rule.
			if (key.equalsIgnoreCase("DebugMode"))
				Config.DebugMode = StringUtil.parseInt(value, Config.DebugMode);
			else if (key.equalsIgnoreCase("ProbeTimesPerLocation"))
				Config.ProbeTimesPerLocation = StringUtil.parseInt(value, Config.ProbeTimesPerLocation);
			else if (key.equalsIgnoreCase("ProbeInterval"))
				Config.ProbeInterval = StringUtil.parseInt(value, Config.ProbeInterval);
		}
	}
}
