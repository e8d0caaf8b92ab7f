/*
 * A news item with title, summary, details, id, start and end dates and a URL, which can pass
 * between Android components in a Parcel. Fields are plain setters and getters; the parcel format
 * writes the dates as milliseconds, and the string form is the title.
 */
package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A news item whose identity is its string id; items without an id equal nothing, not even
 * themselves.
 */
public class News implements Parcelable {

    private String title;
    private String summary;
    private String details;
    private String id;
    private Date startDate;
    private Date endDate;
    private String url;

    public News() {
    }

    /**
     * Fields are read in the order writeToParcel writes them; a stored 0 becomes a null date, so a
     * Date at exactly epoch zero also reads back as null.
     */
    News(Parcel in) {
        this.title = in.readString();
        this.summary = in.readString();
        this.details = in.readString();
        this.id = in.readString();
        long d = in.readLong();
        this.startDate = d == 0 ? null : new Date(d);
        d = in.readLong();
        this.endDate = d == 0 ? null : new Date(d);
        this.url = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getSummary() {
        return summary;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int describeContents() {
        return 0;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(Object o) {
        News news = (News) o;
        // A null argument returns false; otherwise the id strings are compared with equals.
        return news != null && this.id != null && this.id.equals(news.id);
    }

    @Override
    public int hashCode() {
        // Null ids hash to 0, which stays consistent with equals because such items equal nothing.
        return this.id == null ? 0 : this.id.hashCode();
    }

    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.summary);
        out.writeString(this.details);
        out.writeString(this.id);
        // Dates travel as milliseconds since the epoch, with 0 standing for null, matching the
        // reading constructor.
        out.writeLong(this.startDate == null ? 0 : this.startDate.getTime());
        out.writeLong(this.endDate == null ? 0 : this.endDate.getTime());
        out.writeString(this.url);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
