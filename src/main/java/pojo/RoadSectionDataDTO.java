package pojo;

import lombok.Data;

/**
 * One aggregate per camera, road, section and window, as written to the store topic.
 */
@Data
public class RoadSectionDataDTO {

    private String cameraCode;
    private String time;
    private Integer hour;
    private String line;
    private String road;
    private String roadSectionCode;
    private Double avgSpeed;
    private Integer count;
    private Double tpi;
}
