/*
 * Holds the metadata of one WAV recording: its path, start and end times, and format. Channels and
 * bits per sample have no setters, so every file is described as mono 16-bit. The sample rate
 * stays 0 until AudioFileWriter.open sets it.
 */
package app.jsbridge.record;

import org.json.JSONException;
import org.json.JSONObject;

final class AudioFile {
    private String filePath;
    private long startTime;
    private long endTime;
    private short channels = 1;
    private int sampleRate = 0;
    private short bitSamples = 16;

    public String getFilePath() {
        return this.filePath;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public short getChannels() {
        return this.channels;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public short getBitSamples() {
        return this.bitSamples;
    }

    /**
     * Times are millisecond clock values: start time is set by a successful open, and end time
     * stays 0 until close sets it.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("file_path", this.filePath);
        jsonObject.put("start_time", this.startTime);
        jsonObject.put("endTime", this.endTime);
        jsonObject.put("channels", this.channels);
        jsonObject.put("sample_rate", this.sampleRate);
        jsonObject.put("bit_samples", this.bitSamples);
        return jsonObject;
    }

    public String toJsonString() throws JSONException {
        String result = null;
        JSONObject jsonObject = toJsonObject();
        if (jsonObject != null) {
            result = jsonObject.toString();
        }
        return result;
    }

    @Override
    public String toString() {
        // Any exception from serialization falls back to a string holding just the path, so
        // toString does not throw.
        try {
            return toJsonString();
        } catch (Exception e) {
            return "AudioFile{" + this.filePath + "}";
        }
    }
}
