package be.valrilix.stib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A notice identified by its id; all empty notices are equal to each other.
 */
public class Notice implements Parcelable {

    private long id;
    private String title;
    private String content;

    public Notice() {
    }

    Notice(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.content = in.readString();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * Checks whether this notice is irrelevant. A notice is considered empty
     * when its ID is not set or when it contains no content.
     *
     * @return true the notice is empty and should be ignored.
     */
    public boolean isEmpty() {
        // An id of 0 or less counts as unset.
        return this.id <= 0l || TextUtils.isEmpty(this.content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        Notice that = (Notice) o;
        if (that == null) {
            return false;
        }
        // Empty notices compare only by emptiness, so two empty notices with different ids are
        // equal.
        if (isEmpty()) {
            return that.isEmpty();
        }

        return this.id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id into an int. Empty notices are all equal, so
        // they all hash to 0.
        return isEmpty() ? 0 : (int) (this.id ^ (this.id >>> 32));
    }

    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeString(this.title);
        out.writeString(this.content);
    }

    public static final Parcelable.Creator<Notice> CREATOR = new Parcelable.Creator<Notice>() {
        @Override
        public Notice createFromParcel(Parcel source) {
            return new Notice(source);
        }

        @Override
        public Notice[] newArray(int size) {
            return new Notice[size];
        }
    };
}
