/*
 * A Java Sound Mixer that offers one source and one target data line kind, both for 16-bit signed
 * PCM in mono or stereo. isLineSupported accepts a SourceDataLine or TargetDataLine request whose
 * listed formats, if it lists any, include one that is 16-bit signed PCM with one or two channels
 * and a positive rate. getLine then builds a PhoenixSourceDataLine or PhoenixTargetDataLine and
 * tracks it. open loads the native library through PhoenixNativeAudio. close closes every tracked
 * line, forgets them and notifies listeners. Synchronization and controls are not offered.
 */
package cl.mc3d.audio.android;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public final class PhoenixMixer implements Mixer {
    /**
     * This subclass exists because the Mixer.Info constructor is protected.
     */
    private static final class PhoenixMixerInfo extends Mixer.Info {
        private PhoenixMixerInfo() {
            super("Phoenix Android Sound", "MC3D SPA", "Phoenix AWR Java Sound bridge for Android OpenSL ES", "1.0");
        }
    }

    /**
     * A single shared instance is needed because Mixer.Info equality is identity, and the provider
     * compares against exactly this object.
     */
    private static final Mixer.Info INFO = new PhoenixMixerInfo();

    /**
     * The frame size is 2 bytes per channel, e.g. stereo 16-bit gives 4. The frame rate equals the
     * sample rate, and the final false means little-endian.
     */
    private static final AudioFormat[] SUPPORTED_FORMATS = new AudioFormat[] {
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 2, 4, 44100.0f, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050.0f, 16, 2, 4, 22050.0f, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 11025.0f, 16, 2, 4, 11025.0f, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 44100.0f, 16, 1, 2, 44100.0f, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 22050.0f, 16, 1, 2, 22050.0f, false),
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0f, 16, 1, 2, 8000.0f, false)
    };

    /**
     * NOT_SPECIFIED for both buffer sizes leaves the buffer size range open.
     */
    private static final DataLine.Info SOURCE_DATA_LINE_INFO =
            new DataLine.Info(SourceDataLine.class, SUPPORTED_FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final DataLine.Info TARGET_DATA_LINE_INFO =
            new DataLine.Info(TargetDataLine.class, SUPPORTED_FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    /**
     * Lines are added to these lists only by getLine and removed only by close, so a line closed
     * on its own stays listed.
     */
    private final List<LineListener> listeners = new ArrayList<LineListener>();
    private final List<Line> sourceLines = new ArrayList<Line>();
    private final List<Line> targetLines = new ArrayList<Line>();
    private boolean open = false;

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] { SOURCE_DATA_LINE_INFO };
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] { TARGET_DATA_LINE_INFO };
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        // A request that is not a supported source line gets an empty array, not null.
        if (isSourceLineInfo(info)) {
            return new Line.Info[] { SOURCE_DATA_LINE_INFO };
        }
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        if (isTargetLineInfo(info)) {
            return new Line.Info[] { TARGET_DATA_LINE_INFO };
        }
        return new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        if (info == null) {
            return false;
        }

        Class<?> lineClass = info.getLineClass();
        if (lineClass == null) {
            return false;
        }

        // Only SourceDataLine and TargetDataLine classes or their subtypes pass. A request for
        // plain Line, DataLine or Clip falls through to false.
        if (SourceDataLine.class.isAssignableFrom(lineClass)) {
            return isDataLineInfoFormatSupported(info);
        }

        if (TargetDataLine.class.isAssignableFrom(lineClass)) {
            return isDataLineInfoFormatSupported(info);
        }

        return false;
    }

    private boolean isSourceLineInfo(Line.Info info) {
        if (info == null || info.getLineClass() == null) {
            return false;
        }
        if (!SourceDataLine.class.isAssignableFrom(info.getLineClass())) {
            return false;
        }
        return isDataLineInfoFormatSupported(info);
    }

    private boolean isTargetLineInfo(Line.Info info) {
        if (info == null || info.getLineClass() == null) {
            return false;
        }
        if (!TargetDataLine.class.isAssignableFrom(info.getLineClass())) {
            return false;
        }
        return isDataLineInfoFormatSupported(info);
    }

    private boolean isDataLineInfoFormatSupported(Line.Info info) {
        if (!(info instanceof DataLine.Info)) {
            // A plain Line.Info carries no formats, so it passes the format check.
            return true;
        }
        DataLine.Info dataInfo = (DataLine.Info) info;
        AudioFormat[] formats = dataInfo.getFormats();
        // An Info with no formats also passes, so a caller that names only the line class still
        // gets a line.
        if (formats == null || formats.length == 0) {
            return true;
        }
        // One acceptable format is enough, e.g. an Info listing an 8-bit and a 16-bit mono format
        // passes on the 16-bit one.
        for (int i = 0; i < formats.length; i++) {
            if (isFormatSupported(formats[i])) {
                return true;
            }
        }
        return false;
    }

    private boolean isFormatSupported(AudioFormat format) {
        if (format == null) {
            return false;
        }
        // Only encoding, sample size, channel count and rate sign are checked. Byte order and the
        // exact rate are not, so a 16-bit signed stereo format at 48000 Hz passes here.
        if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding())) {
            return false;
        }
        if (format.getSampleSizeInBits() != 16) {
            return false;
        }
        int channels = format.getChannels();
        if (channels != 1 && channels != 2) {
            return false;
        }
        float sampleRate = format.getSampleRate();
        // NOT_SPECIFIED is -1, so a format with no rate given fails this check.
        return sampleRate > 0.0f;
    }

    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new LineUnavailableException("Line not supported: " + info);
        }
        // Each call builds a new line, so repeated requests return distinct lines.
        Class<?> lineClass = info.getLineClass();
        if (SourceDataLine.class.isAssignableFrom(lineClass)) {
            PhoenixSourceDataLine line = new PhoenixSourceDataLine(info);
            sourceLines.add(line);
            return line;
        }
        if (TargetDataLine.class.isAssignableFrom(lineClass)) {
            // A target line needs a DataLine.Info. A plain Line.Info request is replaced by the
            // default target description, which lists every supported format.
            PhoenixTargetDataLine line = new PhoenixTargetDataLine(
                    info instanceof DataLine.Info ? (DataLine.Info) info : TARGET_DATA_LINE_INFO);
            targetLines.add(line);
            return line;
        }
        throw new LineUnavailableException("Line not supported: " + info);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        // NOT_SPECIFIED means there is no fixed limit on how many lines of a supported kind can be
        // obtained.
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        // Callers get an array copy, so they cannot change the tracked list.
        return sourceLines.toArray(new Line[sourceLines.size()]);
    }

    @Override
    public Line[] getTargetLines() {
        return targetLines.toArray(new Line[targetLines.size()]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("PhoenixMixer does not support synchronization");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        // Not supported.
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public void open() throws LineUnavailableException {
        // Repeated open calls do nothing and fire no second OPEN event.
        if (open) {
            return;
        }
        // The native library must load before the mixer counts as open. On failure, open stays
        // false, no event fires, and the caller gets LineUnavailableException.
        if (!PhoenixNativeAudio.load()) {
            throw new LineUnavailableException("Could not load libphoenix_audio.so");
        }
        open = true;
        fireEvent(LineEvent.Type.OPEN);
    }

    @Override
    public void close() {
        if (!open) {
            return;
        }

        // A failure in one line's close is swallowed so every remaining line still gets closed.
        Line[] source = getSourceLines();
        for (int i = 0; i < source.length; i++) {
            try {
                source[i].close();
            } catch (Throwable ignored) {
            }
        }

        Line[] target = getTargetLines();
        for (int i = 0; i < target.length; i++) {
            try {
                target[i].close();
            } catch (Throwable ignored) {
            }
        }

        // The lists are cleared only after every line has been closed, so a mixer reopened later
        // starts with no tracked lines.
        sourceLines.clear();
        targetLines.clear();
        open = false;
        fireEvent(LineEvent.Type.CLOSE);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    @Override
    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Control not supported: " + control);
    }

    @Override
    public void addLineListener(LineListener listener) {
        // Null and duplicate listeners are ignored, so each listener gets every event only once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    private void fireEvent(LineEvent.Type type) {
        // Events always report frame position 0.
        LineEvent event = new LineEvent(this, type, 0L);
        for (int i = 0; i < listeners.size(); i++) {
            // A throwing listener is skipped so the listeners after it still receive the event.
            try {
                listeners.get(i).update(event);
            } catch (Throwable ignored) {
            }
        }
    }
}
