package util;

import java.util.Map;

import org.apache.flink.api.java.utils.ParameterTool;

public class ArgsUtil {

    /**
     * Reads {@code --key value} arguments into a map.
     */
    public static Map<String, String> parse(String[] args) {
        return ParameterTool.fromArgs( args ).toMap();
    }
}
