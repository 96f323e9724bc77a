package com.elvania.ffmpeg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's native ffmpeg library, which can't be had here: process() runs this
 * machine's ffmpeg program (the system property ffmpeg.binary, "ffmpeg" by default) with the
 * given arguments and returns whether it succeeded.
 */
public class NativeKit {
	private static final NativeKit INSTANCE = new NativeKit();

	public static NativeKit getInstance() {
		return INSTANCE;
	}

	public boolean process(String[] args) {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("ffmpeg.binary", "ffmpeg"));
		command.addAll(Arrays.asList(args));
		try {
			Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			return process.waitFor() == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
