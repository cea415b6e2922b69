package ru.taldelin.iacp.is.iacpaas.storage.data.values;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.checkerframework.org.apache.commons.lang3.ArrayUtils;

/**
 * Класс представления BLOB'ов, управляет байтовым массивом данных и информацией об имени и MIME-типе.
 */
public final class Blob {
    /**
     * Layout of data: byte 0 holds the name length as an unsigned value from 0 to 255. The UTF-8
     * name follows, then the content. Every reader decodes byte 0 with Byte.toUnsignedInt.
     */
    private final byte[] data;
    private String name = null;
    private String mime = null;

    /**
     * Создает тестовый, пустой BLOB.
     */
    public Blob() {
        // по умолчанию считаем, что создаём пустой BLOB
        String nameDefault = "blob.dat";
        byte[] nameAsBytes = nameDefault.getBytes(StandardCharsets.UTF_8);
        // "blob.dat" is 8 ASCII bytes, so data becomes 9 bytes. It starts with 8, holds no
        // content, and getSize() returns 0.
        byte[] nameSize = { (byte)nameAsBytes.length };
        this.data = ArrayUtils.addAll(nameSize, nameAsBytes);
    }

    /**
     * Создаёт BLOB с уже имеющимся в хранилище байтовым массивом, в котором должно быть указано имя и сам BLOB.
     * Рекомендуется использовать конструктор {@link #Blob(String, byte[])}, где имя передаётся в виде отдельного
     * параметра, а в качестве второго аргумента только "чистые" данные самого BLOB-а.
     * Если данные null или меньше двух байт, или содержат некорректную информацию о названии BLOB-а, будет создан
     * пустой BLOB.
     * @param data байтовый массив с уже упакованными данными о имени файла BLOB и самими данными
     */
    @Deprecated
    public Blob(byte[] data) {
        // An array shorter than two bytes cannot hold a header plus anything else. The single zero
        // byte means an empty name and empty content.
        if (data == null || data.length < 2) {
            this.data = new byte[]{ 0x00 };
            return;
        }
        int nameSize = Byte.toUnsignedInt(data[0]);
        // For example, a length of 10 with data[0] = 200 gives 10 - 1 - 200 = -191, so the header
        // is rejected.
        int dataSize = data.length - 1 - nameSize;
        if (dataSize < 0) {
            this.data = new byte[]{ 0x00 };
            return;
        }

        // The array is copied, so later changes to the caller's array do not affect this blob.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    /**
     * Создаёт новый BLOB на основе его данных и первоначального названия.
     * @param name первоначальное наименование BLOB-а
     * @param data собственно данные BLOB-а
     */
    public Blob(String name, byte[] data) {
        if (name == null || "".equals(name)) {
            this.name = "blob.dat";
        }
        else {
            this.name = name;
        }

        byte[] nameAsBytes = this.name.getBytes(StandardCharsets.UTF_8);
        int nameAsBytesLength = nameAsBytes.length;
        // A MIME type is set here only for names that exceed 255 bytes, and it is worked out from
        // the untruncated name. Otherwise mime stays null until getMime.
        if (nameAsBytesLength > 255) {
            // название не влазит в 1 байт, значит, не сохранить его корректно
            if (data.length > 0) {
                try {
                    this.mime = URLConnection.guessContentTypeFromStream(
                            new BufferedInputStream(
                                    new ByteArrayInputStream(data)));
                } catch (IOException ex) {
                    this.mime = URLConnection.guessContentTypeFromName(this.name);
                }
            }
            else {
                this.mime = URLConnection.guessContentTypeFromName(this.name);
            }

            if (this.mime == null || "".equals(mime)) {
                this.mime = "application/octet-stream";
            }

            // The loop drops one char at a time and re-encodes on each pass. Multi-byte UTF-8
            // characters make the byte length differ from the char length. It stops once the name
            // is 255 bytes or fewer.
            while ((nameAsBytesLength = (nameAsBytes = this.name.getBytes(StandardCharsets.UTF_8)).length) > 255) {
                this.name = this.name.substring(0, this.name.length() - 1);
            }
        }

        this.data = new byte[1 + nameAsBytesLength + data.length];
        // Lengths from 128 to 255 are stored as negative bytes; for example, 200 becomes -56. They
        // are read back as 200.
        this.data[0] = (byte)nameAsBytesLength;
        System.arraycopy(nameAsBytes, 0, this.data, 1, nameAsBytesLength);
        System.arraycopy(data, 0, this.data, 1 + nameAsBytesLength, data.length);
    }

    /**
     * Возвращает длину массива байт в BLOB-е, включая длину и само имя BLOB-а.
     */
    public int getRawSize() {
        return this.data == null ? 0 : this.data.length;
    }

    /**
     * Возвращает длину массива байт в BLOB-е.
     */
    public int getSize() {
        return this.data == null ? 0 : this.data.length - Byte.toUnsignedInt(this.data[0]) - 1;
    }

    /**
     * Записывает BLOB в выходной поток данных.
     * @param os поток куда нужно записать данный BLOB.
     * @throws IOException возникнет в случае ошибки работы с потоком
     */
    public void writeToStream(OutputStream os) throws IOException {
        // Only the content is written, without the name header.
        os.write(getBytes());
    }

    /**
     * Записывает BLOB в выходной поток данных и, по желанию, закрывает поток.
     * @param os поток куда нужно записать данный BLOB.
     * @param doClose закрывать поток сразу же после использования, если это возможно.
     * @throws IOException возникнет в случае ошибки работы с потоком
     */
    public void writeToStream(OutputStream os, boolean doClose) throws IOException {
        writeToStream(os);

        // If the write throws, the stream stays open.
        if (doClose) {
            os.close();
        }
    }

    /**
     * Возвращает некоторый массив BLOB-а, начиная с {@code position} и до длины, указанной {@code length}.
     * Если значения неправильные, возвращает пустой массив.
     * @param position точка, начиная с которой нужно вернуть данные BLOB-а
     * @param length желаемая длина возвращаемых данных BLOB-а
     * @return требуемый массив байт, если параметры были корректными, иначе - пустой массив.
     */
    public byte[] getBytes(int position, int length) {
        if (position < 0 || position >= getSize()) {
            return new byte[0];
        }

        int offset = 1 + Byte.toUnsignedInt(this.data[0]);
        int lengthToRead = Math.min(getSize() - position, length);
        byte[] result = new byte[lengthToRead];
        System.arraycopy(this.data, offset + position, result, 0, lengthToRead);
        return result;
    }

    /**
     * Возвращает массив байт в BLOB-е.
     */
    public byte[] getBytes() {
        if (this.data == null || this.data.length <= 0) {
            return new byte[0];
        }

        int nameLength = Byte.toUnsignedInt(this.data[0]);
        byte[] result = new byte[this.data.length - nameLength - 1];
        System.arraycopy(this.data, nameLength + 1, result, 0, result.length);
        return result;
    }

    /**
     * Возвращает массив байт в BLOB-е, включая длину и само имя BLOB-а.
     */
    public byte[] getRawBytes() {
        // The copy keeps callers from changing the stored bytes. Both equals and hashCode go
        // through this method.
        byte[] result = new byte[this.data.length];
        System.arraycopy(this.data, 0, result, 0, this.data.length);
        return result;
    }

    /**
     * Преобразует уже записанные BLOB данные в строку.
     * Обратите внимание, что BLOB может очень быстро перегрузить вашу память, так что рекомендуется использовать
     * данный MTD только при известных ограничениях в размерах BLOB-а.
     * Также MTD не проверяет BLOB на валидность юникода, а предполагает, что вам точно известно, что BLOB
     * был закодирован с помощью нужной вам кодировки.
     *
     * @return строковое представление данного BLOB.
     */
    public String toStringUTF8() {
        int nameLength = Byte.toUnsignedInt(this.data[0]);
        byte[] contentBytes = new byte[this.data.length - nameLength - 1];
        System.arraycopy(this.data, nameLength + 1, contentBytes, 0, contentBytes.length);
        // Only the content is decoded, not the name. Malformed UTF-8 sequences are replaced, not
        // rejected.
        return new String(contentBytes, StandardCharsets.UTF_8);
    }


    /**
     * Возвращает наименование BLOB-а.
     */
    public String getName() {
        // The name is parsed from the header on first use and then cached.
        if (this.name == null) {
            if (this.data == null) {
                this.name = "blob.dat";
            } else if (this.data.length == 0) {
                this.name = "blob.dat";
            } else {
                int nameLength = Byte.toUnsignedInt(this.data[0]);
                byte[] nameBytes = new byte[nameLength];
                System.arraycopy(this.data, 1, nameBytes, 0, nameLength);
                this.name = new String(nameBytes, StandardCharsets.UTF_8);
            }
        }

        return this.name;
    }

    /**
     * Возвращает MIME-тип BLOB-а.
     */
    public String getMime() {
        // The order is: sniff the content, then guess from the name, then fall back to
        // application/octet-stream. The result is cached in mime.
        if (this.mime == null || "".equals(this.mime)) {
            int nameLength = Byte.toUnsignedInt(this.data[0]);
            int dataLength = this.data.length - 1 - nameLength;
            if (dataLength > 0) {
                try {
                    byte[] dataItself = new byte[dataLength];
                    System.arraycopy(this.data, nameLength + 1, dataItself, 0, dataLength);
                    this.mime = URLConnection.guessContentTypeFromStream(
                            new BufferedInputStream(
                                    new ByteArrayInputStream(dataItself)));
                } catch (IOException ignored) {
                }
            }

            // A failed or empty content sniff, including an ignored IOException, falls through to
            // the name-based guess.
            if (this.mime == null || "".equals(this.mime)) {
                this.mime = URLConnection.guessContentTypeFromName(getName());
            }

            if (this.mime == null || "".equals(this.mime)) {
                this.mime = "application/octet-stream";
            }
        }

        return this.mime;
    }

    @Override
    public boolean equals(Object otherBlob) {
        if (otherBlob == null) {
            return false;
        }
        if (this == otherBlob) {
            return true;
        }
        // This is an exact class check. Because Blob is final, it behaves like instanceof.
        if (otherBlob.getClass () != Blob.class) {
            return false;
        }
        // The raw bytes include the name, so two blobs with equal content but different names are
        // not equal.
        return Arrays.equals(this.data, ((Blob)otherBlob).getRawBytes());
    }

    @Override
    public int hashCode() {
        byte[] allData = getRawBytes();
        // The hash is built only from the raw bytes, so it stays consistent with equals. It mixes
        // the first byte, the last byte, the middle byte and the length.
        return (allData[0] << 8) + (allData[allData.length - 1] << 16) + (allData[allData.length / 2] << 24)
                + allData.length;
    }

    @Override
    public String toString() {
        byte[] allData = getRawBytes();
        StringBuilder sb = new StringBuilder(allData.length * 2);
        for (byte aData : allData) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
            // example, 0x0A becomes "10a" and then "0a".
            sb.append(Integer.toString((aData & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }
}
