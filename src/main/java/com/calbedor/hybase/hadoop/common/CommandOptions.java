/*
 * Parses "-key value" command-line arguments into an ordered map and checks that every required
 * key received a value. It also offers two static helpers: one reads an argument's text from a
 * file when it starts with "@", and one builds a Typesafe Config from arguments. Callers construct
 * it with the required keys, call parse, then query with hasOpt and getOpt.
 */
package com.calbedor.hybase.hadoop.common;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandOptions {
    /**
     * Required keys are pre-seeded with null and parse overwrites them, so a null left after
     * parsing marks a required option never given. The LinkedHashMap keeps insertion order, so the
     * first missing key in declaration order is the one reported.
     */
    private HashMap<String, String> options = new LinkedHashMap<String, String>();

    public CommandOptions(int min, int max, String... requiredOpt) {
        for (String opt : requiredOpt) {
            options.put(opt, null);
        }
    }

    public void parse(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            // An argument starting with "-" is a key and the next argument is its value; other
            // arguments not following a key are ignored. A trailing key with nothing after it gets
            // "", which counts as supplied: {"-c","xxx","-v"} gives c=xxx and v="".
            if (args[i].startsWith("-")) {
                String key = args[i].substring(1);
                i++;
                String value = i < args.length ? args[i] : "";
                options.put(key, value);
            }
        }
        for (Map.Entry<String, String> e : options.entrySet()) {
            String val = e.getValue();
            if (val == null) {
                throw new Exception(e.getKey() + " required");
            }
        }
    }

    public boolean hasOpt(String option) {
        return options.containsKey(option);
    }

    public String getOpt(String option) {
        return options.get(option);
    }

    public String getOpt(String option, String def) {
        if (options.containsKey(option)) {
            return options.get(option);
        } else {
            return def;
        }
    }

    /**
     * Values without a leading "@" are returned unchanged; otherwise the rest names a file read as
     * GB18030, with lines joined without separators, so lines "a" and "b" give "ab". An
     * IOException becomes a plain Exception without the cause.
     */
    public static String fromFile(String value) throws Exception {
        if (!value.startsWith("@")) {
            return value;
        }
        BufferedReader br = null;
        try {
            value = value.substring(1);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(value)), "GB18030"));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException e) {
            throw new Exception("Read file failed!");
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * No arguments give an empty Config. One argument is parsed as a file if such a regular file
     * exists, otherwise as config text. More arguments are collected as "-key value" pairs, the
     * same way as parse, and turned into a Config.
     */
    public static Config parseConfig(String args[]) {
        Config config;
        if (args.length == 0) {
            config = ConfigFactory.parseString("");
        } else if (args.length == 1) {
            File file = new File(args[0]);
            config = file.exists() && file.isFile() ? ConfigFactory.parseFile(new File(args[0]))
                    : ConfigFactory.parseString(args[0]);
        } else {
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < args.length; i++) {
                if (args[i].startsWith("-")) {
                    String key = args[i].substring(1);
                    i++;
                    String value = i < args.length ? args[i] : "";
                    map.put(key, value);
                }
            }
            config = ConfigFactory.parseMap(map);
        }
        return config;
    }

    /**
     * Replaces whatever was passed with a fixed array, then prints xxx and false.
     */
    public static void main(String[] args) throws Exception {
        args = new String[] { "-c", "xxx" };
        CommandOptions cmd = new CommandOptions(0, 1000, "c");
        cmd.parse(args);
        System.out.println(cmd.getOpt("c"));
        System.out.println(cmd.hasOpt("ww"));
    }
}
