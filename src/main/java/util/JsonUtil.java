package util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {

    // Fields that a class does not hold are skipped, so a record may carry more than is read.
    private static final ObjectMapper MAPPER = new ObjectMapper().configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );

    public static <T> T deserialize(String json, Class<T> clazz) throws JsonProcessingException {
        return MAPPER.readValue( json, clazz );
    }

    public static String serialize(Object object) throws JsonProcessingException {
        return MAPPER.writeValueAsString( object );
    }
}
