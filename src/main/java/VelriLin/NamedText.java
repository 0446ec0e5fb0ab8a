/*
 * Pairs a name with a text, both empty by default. appendText adds a space only when text is
 * non-empty, so appending a then b gives "a b". matchesName compares names ignoring case.
 */
package VelriLin;

public class NamedText extends BaseNamedObject {
  private String name = "";
  private String text = "";

  public NamedText() {
    this("", "");
  }

  public NamedText(String name, String text) {
    this.name = name;
    this.text = text;
  }

  public void setName(String value) {
    this.name = value;
  }

  public String getName() {
    return name;
  }

  public void setText(String value) {
    this.text = value;
  }

  public String getText() {
    return text;
  }

  public void appendText(String value) {
    if (this.text.length() > 0) this.text += " ";
    this.text += value;
  }

  public boolean matchesName(String value) {
    return value.equalsIgnoreCase(this.name);
  }
}
