/*
 * Plain holder for one image's fields, filled by ImageshackClient.parsePhotos. name holds the
 * original file name, or an empty string when the answer has none.
 */
package app.storage;

/**
 * One image of the Imageshack album, as stored in the GhepAnhNgheThuat table.
 */
public class PhotoRecord {
    public String id;
    public String server;
    public String bucket;
    public String filename;
    public String name;

    public PhotoRecord(String id, String server, String bucket, String filename, String name) {
        this.id = id;
        this.server = server;
        this.bucket = bucket;
        this.filename = filename;
        this.name = name;
    }
}
