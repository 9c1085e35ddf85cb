package pojo;

import lombok.Data;

/**
 * One camera record as read from the converted camera topic. The time is in DateUtil.FORMATTER's
 * form and the speed may be missing.
 */
@Data
public class CameraDataDto {

    private String camera;
    private String road;
    private String roadSectionCode;
    private String line;
    private String time;
    private Double speed;
}
