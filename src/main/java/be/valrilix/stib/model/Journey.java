package be.valrilix.stib.model;

public class Journey {

    private String from;
    private String to;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        // A missing end prints as "null".
        return String.format("%1$s - %2$s", this.from, this.to);
    }
}
