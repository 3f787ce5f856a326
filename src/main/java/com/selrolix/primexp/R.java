package com.selrolix.primexp;

public final class R { private R() { }
    public static final class mipmap { private mipmap() { } public static int ic_launcher = 2131361792; public static int ic_launcher_foreground = 2131361793; public static int ic_launcher_round = 2131361794; }
    public static final class drawable { private drawable() { } public static int tv_banner = 2131034205; }
    public static final class color { private color() { } public static int primexp_background = 2130903053; public static int primexp_icon_background = 2130903054; }
    public static final class string { private string() { } public static int app_name = 2131492864; public static int launch_url = 2131492917; }
    public static final class style { private style() { } public static int AppTheme = 2131558400; public static int AppThemeBase = 2131558401; }
    public static final class layout { private layout() { } public static int exo_player_control_view = 2131296261; }
}
