// Stand-in for the ImGui binding's editable text value.
package imgui.moulberry92.type;

public class ImString {
    private String text;

    public ImString(String text) {
        this.text = text;
    }

    public String get() {
        return text;
    }

    public void set(String text) {
        this.text = text;
    }
}
