/*
 * Asks PhoenixSecurity for permission before microphone capture lines are obtained from
 * AudioSystem and before Robot screen captures. Each advice builds a short text description of the
 * request and passes it to checkMicrophoneAccess or checkScreenCapture. That description is the
 * audio format, the mixer info plus the format, the line info, or the capture rectangle. getLine
 * calls for lines that do not capture audio pass through without a check. No state is kept between
 * calls.
 */
package cl.mc3d.phoenix.security;

import java.awt.Rectangle;
import java.awt.Robot;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Phoenix microphone and screen-capture policy.
 *
 * <p>The policy protects the most common Java SE capture paths:</p>
 * <ul>
 *     <li>microphone access through {@link javax.sound.sampled.AudioSystem#getTargetDataLine(AudioFormat)};</li>
 *     <li>microphone access through {@link javax.sound.sampled.AudioSystem#getTargetDataLine(AudioFormat, javax.sound.sampled.Mixer.Info)};</li>
 *     <li>microphone/audio-line access through {@link javax.sound.sampled.AudioSystem#getLine(Line.Info)} when the
 *     requested line is a {@link TargetDataLine};</li>
 *     <li>screen capture through {@link Robot#createScreenCapture(Rectangle)};</li>
 *     <li>multi-resolution screen capture through
 *     {@link Robot#createMultiResolutionScreenCapture(Rectangle)}.</li>
 * </ul>
 */
@Aspect
public final class PhoenixSensitiveDeviceSecurityAspect {

    /**
     * A null format is described as "microphone:default", so the check still receives a target
     * string.
     */
    @Before("call(javax.sound.sampled.TargetDataLine javax.sound.sampled.AudioSystem.getTargetDataLine(javax.sound.sampled.AudioFormat)) && args(format)")
    public void beforeGetTargetDataLine(AudioFormat format) throws LineUnavailableException {
        PhoenixSecurity.checkMicrophoneAccess(describeAudioFormat(format));
    }

    /**
     * mixerInfo is bound as Object and only converted to a string. When present, it is prefixed
     * with " | " between itself and the format, giving "<mixer> | <format>".
     */
    @Before("call(javax.sound.sampled.TargetDataLine javax.sound.sampled.AudioSystem.getTargetDataLine(javax.sound.sampled.AudioFormat,javax.sound.sampled.Mixer.Info)) && args(format, mixerInfo)")
    public void beforeGetTargetDataLineFromMixer(AudioFormat format, Object mixerInfo) throws LineUnavailableException {
        String target = mixerInfo == null
                ? describeAudioFormat(format)
                : mixerInfo + " | " + describeAudioFormat(format);
        PhoenixSecurity.checkMicrophoneAccess(target);
    }

    /**
     * The concrete argument is the javax.sound Line.Info instance.
     * If it declares a TargetDataLine, the call is treated as microphone access.
     */
    @Before("call(javax.sound.sampled.Line javax.sound.sampled.AudioSystem.getLine(javax.sound.sampled.Line.Info)) && args(lineInfo)")
    public void beforeGetAudioLine(Line.Info lineInfo) throws LineUnavailableException {
        // Requests for other line types, such as playback lines or clips, return here without any
        // check.
        if (!isMicrophoneCaptureLine(lineInfo)) {
            return;
        }
        PhoenixSecurity.checkMicrophoneAccess(String.valueOf(lineInfo));
    }

    /**
     * The Robot is bound but not used; only the rectangle feeds the target. Rectangle(0, 0, 1920,
     * 1080) becomes "screen:0,0,1920x1080".
     */
    @Before("call(java.awt.image.BufferedImage java.awt.Robot.createScreenCapture(java.awt.Rectangle)) && target(robot) && args(screenRect)")
    public void beforeScreenCapture(Robot robot, Rectangle screenRect) {
        PhoenixSecurity.checkScreenCapture(describeRectangle(screenRect));
    }

    @Before("call(java.awt.image.MultiResolutionImage java.awt.Robot.createMultiResolutionScreenCapture(java.awt.Rectangle)) && target(robot) && args(screenRect)")
    public void beforeMultiResolutionScreenCapture(Robot robot, Rectangle screenRect) {
        // Multi-resolution captures are described exactly like plain captures, so both reach the
        // same check with the same target.
        PhoenixSecurity.checkScreenCapture(describeRectangle(screenRect));
    }

    /**
     * Returns true when the requested line class is TargetDataLine or a subtype of it; a null info
     * or a null line class gives false.
     */
    private static boolean isMicrophoneCaptureLine(Line.Info lineInfo) {
        if (lineInfo == null) {
            return false;
        }

        Class<?> lineClass = lineInfo.getLineClass();
        if (lineClass != null && TargetDataLine.class.isAssignableFrom(lineClass)) {
            return true;
        }

        if (lineInfo instanceof DataLine.Info) {
            DataLine.Info dataLineInfo = (DataLine.Info) lineInfo;
            Class<?> dataLineClass = dataLineInfo.getLineClass();
            return dataLineClass != null && TargetDataLine.class.isAssignableFrom(dataLineClass);
        }

        return false;
    }

    private static String describeAudioFormat(AudioFormat format) {
        // A null format is reported as the default microphone rather than passed on as null.
        return format == null ? "microphone:default" : format.toString();
    }

    private static String describeRectangle(Rectangle rectangle) {
        // A null rectangle gives "screen:unknown"; otherwise the format is x,y followed by width x
        // height.
        if (rectangle == null) {
            return "screen:unknown";
        }
        return "screen:" + rectangle.x + ","
                + rectangle.y + ","
                + rectangle.width + "x"
                + rectangle.height;
    }
}
