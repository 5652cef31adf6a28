package by4a.lsecstor;

public final class R {
  public static final class array {
    public static final int allow_deny_access=2130771968;
    public static final int checkboxPolicyLabels=2130771969;
    public static final int checkboxPolicyValues=2130771970;
    public static final int ruleAccessPolicyLabels=2130771971;
    public static final int ruleAccessPolicyValues=2130771972;
    public static final int what_how_long=2130771973;
  }
  public static final class color {
    public static final int ic_launcher_background=2130837504;
  }
  public static final class drawable {
    public static final int ic_launcher_foreground=2130903040;
  }
  public static final class id {
    public static final int btnOK=2130968576;
    public static final int spnAccess=2130968577;
    public static final int spnTarget=2130968578;
    public static final int tvPath=2130968579;
    public static final int txtApp=2130968580;
  }
  public static final class layout {
    public static final int paranoid=2131034112;
  }
  public static final class mipmap {
    public static final int ic_launcher=2131099648;
  }
  public static final class string {
    public static final int app_name_long=2131165184;
    public static final int app_name_short=2131165185;
  }
  public static final class style {
    public static final int app_theme=2131230720;
  }
  public static final class xml {
    public static final int policies=2131296256;
    public static final int settings=2131296257;
  }
}
