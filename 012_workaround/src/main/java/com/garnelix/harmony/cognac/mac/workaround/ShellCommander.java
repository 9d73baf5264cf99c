/*
 * Runs an external program from an argument array and throws an Exception when its exit status is
 * nonzero. The three static variants only wait, capture standard output, or feed lines to standard
 * input before waiting.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ShellCommander{
	
	
	public static void execute(String[] command)
			throws Exception{
		// The first element is the program and the rest are its arguments, passed without a shell.
		Process p = Runtime.getRuntime().exec(command);
		int result = p.waitFor();
		if(result != 0){
			throw new Exception("Shell command exit with error [" 
					+ result + "]");
		}
	}
	
	public static String executeReturn(String[] command)
			throws Exception{
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader bfr = 
			new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		StringBuffer buf = new StringBuffer();
		while((line = bfr.readLine()) != null){
			// readLine drops line terminators, so output "a\nb" is returned as "ab".
			buf.append(line);
		}
		bfr.close();
		int result = p.waitFor(); // after the output is read, so that a long output cannot block the command
		if(result != 0){
			throw new Exception("Shell command exit with error [" 
					+ result + "]" + ": " + buf.toString());
		}
		return buf.toString();
	}
	
	public static void execute(String[] command, String[] inputs)
			throws Exception{
		Process p = Runtime.getRuntime().exec(command);
		BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
		for(int i = 0; i < inputs.length; i++){
			bfw.write(inputs[i], 0, inputs[i].length());
			bfw.newLine();
		}
		bfw.flush();
		// Closing standard input signals end of input, letting a program that reads until EOF
		// finish before waitFor.
		bfw.close();
		int result = p.waitFor();
		if(result != 0){
			throw new Exception("Shell command exit with error [" 
					+ result + "]");
		}
	}
	
}
