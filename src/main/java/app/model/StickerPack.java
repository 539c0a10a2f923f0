/*
 * Mutable holder for one sticker pack's catalogue data. It is filled field by field from the
 * server listing, then read when the pack is downloaded and registered. Every field stays null
 * until its setter runs.
 */
package app.model;

import java.util.ArrayList;

public class StickerPack {

    private String identifier;
    private String name;
    private String publisher;
    private String trayImageFile;
    /**
     * Kept as text, exactly as the listing gives it.
     */
    private String size;
    /**
     * Download address of the pack's archive, not the stickers themselves; the downloader opens it
     * as a URL.
     */
    private String stickersList;
    private ArrayList<String> thumbnails;

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getSize() {
        return size;
    }

    public String getStickersList() {
        return stickersList;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it are seen here too.
     */
    public ArrayList<String> getThumbnails() {
        return thumbnails;
    }

    public String getTrayImageFile() {
        return trayImageFile;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setStickersList(String stickersList) {
        this.stickersList = stickersList;
    }

    public void setThumbnails(ArrayList<String> thumbnails) {
        this.thumbnails = thumbnails;
    }

    public void setTrayImageFile(String trayImageFile) {
        this.trayImageFile = trayImageFile;
    }
}
