/*
 * Holds the fields of a message and formats them into two multi-line text summaries. Each label is
 * preceded by tagPrefix and followed by separator, tag strings of the same /C form that other
 * screens embed in their text. toFullText differs from toSendText in its first label, in where the
 * line break falls around the password, and in a final validity line.
 */
package unnamed;

public final class MailMessage {
    public String recipient;
    public String password;
    public String ownerName;
    public ItemData2 attachment = null;
    /**
     * The attachment line is written only when this is above zero and attachment is set. Above
     * one, X and the count follow the name, so three of an item named Potion give PotionX3.
     */
    public int attachmentCount;
    public int goldAmount;
    public int recipientCost;
    public String validity;
    private String separator = "/C03";
    private String tagPrefix = "/C10";

    /**
     * Null string fields appear as the text null, since StringBuffer.append writes that for a null
     * String. Whether a label and its value share a line depends only on where the newline appends
     * fall.
     */
    public final String toSendText() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.tagPrefix);
        sb.append("destinatário:");
        sb.append(this.separator);
        sb.append(this.recipient);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("senha:");
        sb.append("\n");
        sb.append(this.separator);
        sb.append(this.password);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("Nome:");
        sb.append(this.separator);
        sb.append("\n");
        sb.append(this.ownerName);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("anexo:");
        sb.append(this.separator);
        sb.append("\n");
        if (this.attachmentCount > 0 && this.attachment != null) {
            sb.append(this.attachment.name);
            if (this.attachmentCount > 1) {
                sb.append("X");
                sb.append(this.attachmentCount);
            }
            sb.append(this.separator);
            sb.append("\n");
        }
        sb.append(this.tagPrefix);
        sb.append("ouro:");
        sb.append(this.separator);
        sb.append(this.goldAmount);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("Preço destinatários:");
        sb.append(this.separator);
        sb.append(this.recipientCost);
        return sb.toString();
    }

    /**
     * Puts the recipient field under the De: label.
     */
    public final String toFullText() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.tagPrefix);
        sb.append("De:");
        sb.append(this.separator);
        sb.append(this.recipient);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("senha:");
        sb.append(this.separator);
        sb.append("\n");
        sb.append(this.password);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("Nome:");
        sb.append(this.separator);
        sb.append("\n");
        sb.append(this.ownerName);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("anexo:");
        sb.append(this.separator);
        sb.append("\n");
        if (this.attachmentCount > 0 && this.attachment != null) {
            sb.append(this.attachment.name);
            if (this.attachmentCount > 1) {
                sb.append("X");
                sb.append(this.attachmentCount);
            }
            sb.append(this.separator);
            sb.append("\n");
        }
        sb.append(this.tagPrefix);
        sb.append("ouro:");
        sb.append(this.separator);
        sb.append(this.goldAmount);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("Preço destinatários:");
        sb.append(this.separator);
        sb.append(this.recipientCost);
        sb.append("\n");
        sb.append(this.tagPrefix);
        sb.append("validade:");
        sb.append(this.separator);
        sb.append(this.validity);
        return sb.toString();
    }
}
