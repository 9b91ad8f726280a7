/*
 * Writes one WAV file at a time. open creates a timestamped file and writes a 44-byte header with
 * zero sizes, writeData appends raw PCM bytes and counts them, and close patches both size fields
 * and closes the file. The public methods are synchronized because the recorder calls them from
 * its handler thread and, during a reset, from the caller's thread. While external storage is not
 * mounted, writes are skipped silently.
 */
package app.jsbridge.record;

import android.os.Environment;
import android.text.TextUtils;

import lib.util.log.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class AudioFileWriter {
    private AudioFile audioFile;
    private RandomAccessFile randomAccessFile = null;
    private int writtenBytes = 0;

    private static AudioFile createAudioFile(String filePath) {
        AudioFile file = new AudioFile();
        String audioFileName = null;
        if (filePath != null) {
            try {
                // The file goes directly into filePath as audio_<millis>.wav. A null directory
                // leaves the name null and triggers the exception below, which escapes open.
                audioFileName = filePath + File.separator + "audio_" + System.currentTimeMillis() + ".wav";
            } catch (Exception e) {
                AppLogger.error("AudioFileWriter", "", e);
            }
        }
        if (audioFileName == null) {
            throw new RuntimeException("No file path can be established");
        }
        file.setFilePath(audioFileName);
        File audioFile = new File(audioFileName);
        File parentDirectory = audioFile.getParentFile();
        // Missing parent directories are created and any file already at that name is deleted, so
        // the header starts an empty file.
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        if (audioFile.exists()) {
            audioFile.delete();
        }
        return file;
    }

    // Writes a 44-byte PCM WAV header; the size fields are patched in refreshHead().
    private void writeHead() {
        if (audioFile == null) {
            AppLogger.debug("AudioFileWriter", "writeHead()| audio file is null");
            return;
        }
        if (!isStorageMounted()) {
            return;
        }

        // chunkSize holds the channel count. For 1 channel at 16000 Hz and 16 bits, blockAlign is
        // 1*16/8 = 2 bytes and byteRate is 16000*16*1/8 = 32000 bytes per second.
        short chunkSize = audioFile.getChannels();
        int sampleRate = audioFile.getSampleRate();
        short bitSamples = audioFile.getBitSamples();
        short blockAlign = (short) ((chunkSize * bitSamples) / 8);
        int byteRate = (sampleRate * bitSamples * chunkSize) / 8;
        int rawByteSize = 0;
        try {
            randomAccessFile = new RandomAccessFile(audioFile.getFilePath(), "rw");
            randomAccessFile.writeBytes("RIFF");
            // WAV fields are little-endian, so each value is byte-reversed before
            // RandomAccessFile's big-endian write.
            randomAccessFile.writeInt(Integer.reverseBytes(rawByteSize));
            randomAccessFile.writeBytes("WAVE");
            randomAccessFile.writeBytes("fmt ");
            // 16 is the fmt chunk length for plain PCM, and the 1 that follows is the PCM format
            // code.
            randomAccessFile.writeInt(Integer.reverseBytes(16));
            randomAccessFile.writeShort(Short.reverseBytes((short) 1));
            randomAccessFile.writeShort(Short.reverseBytes(chunkSize));
            randomAccessFile.writeInt(Integer.reverseBytes(sampleRate));
            randomAccessFile.writeInt(Integer.reverseBytes(byteRate));
            randomAccessFile.writeShort(Short.reverseBytes(blockAlign));
            randomAccessFile.writeShort(Short.reverseBytes(bitSamples));
            randomAccessFile.writeBytes("data");
            // Data size placeholder at offset 40; zero reads the same in either byte order.
            randomAccessFile.writeInt(0);
        } catch (Exception e) {
            if (AppLogger.isDebug()) {
                AppLogger.debugException("AudioFileWriter", "writeHead exception happened", e);
            }
            // On failure the file is closed and the field left null, which open treats as an open
            // failure.
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e2) {
                    AppLogger.debugException("AudioFileWriter", "writeHead close exception", e2);
                }
                randomAccessFile = null;
            }
        }
    }

    // Patches the RIFF chunk size and the data chunk size, then closes the file.
    private void refreshHead() {
        if (randomAccessFile == null) {
            return;
        }
        try {
            if (!isStorageMounted()) {
                return;
            }
            // With no data written, the zero placeholders stay. Otherwise the RIFF size at offset
            // 4 is the file length minus 8, that is data plus 36. For 32000 data bytes it holds
            // 32036, and offset 40 holds 32000.
            if (writtenBytes != 0) {
                randomAccessFile.seek(4);
                randomAccessFile.writeInt(Integer.reverseBytes(writtenBytes + 36));
                randomAccessFile.seek(40);
                randomAccessFile.writeInt(Integer.reverseBytes(writtenBytes));
            }
        } catch (IOException e) {
            if (AppLogger.isDebug()) {
                AppLogger.debugException("AudioDataRecord", "refreshHead IOException", e);
            }
        } finally {
            // Closed even when storage is unmounted or patching fails.
            try {
                randomAccessFile.close();
            } catch (Exception e2) {
                AppLogger.debugException("AudioDataRecord", "refreshHead exception finally", e2);
            }
        }
    }

    private boolean isStorageMounted() {
        if (Environment.getExternalStorageState().equals("mounted")) {
            return true;
        }
        return false;
    }

    public synchronized AudioFile open(String filePath, int sampleRate) {
        audioFile = createAudioFile(filePath);
        if (TextUtils.isEmpty(audioFile.getFilePath())) {
            AppLogger.warn("AudioFileWriter", "open but file path is empty");
            return null;
        }
        audioFile.setSampleRate(sampleRate);
        writeHead();
        // Null here means writeHead did not open the file, including when storage is unmounted;
        // audioFile is cleared so close does nothing later.
        if (randomAccessFile == null) {
            AppLogger.warn("AudioFileWriter", "open but file could not be opened");
            audioFile = null;
            return null;
        }
        audioFile.setStartTime(System.currentTimeMillis());
        return audioFile;
    }

    public synchronized void close() {
        if (audioFile == null) {
            AppLogger.debug("AudioFileWriter", "close()| audio file is null");
            return;
        }
        refreshHead();
        // refreshHead closes the file but leaves the field set; clearing it makes a later
        // writeData return at once instead of writing to the closed file.
        randomAccessFile = null;
        audioFile.setEndTime(System.currentTimeMillis());
        audioFile = null;
        writtenBytes = 0;
    }

    public synchronized void writeData(byte[] data) {
        if (randomAccessFile == null) {
            return;
        }

        if (!isStorageMounted()) {
            return;
        }

        try {
            randomAccessFile.write(data);
            // The count grows only after a successful write, so failed chunks are left out of the
            // header sizes.
            writtenBytes += data.length;
        } catch (Exception exception) {
            if (AppLogger.isDebug()) {
                AppLogger.debugException("AudioDataRecord", "appendDate Exception", exception);
            }
        }
    }
}
