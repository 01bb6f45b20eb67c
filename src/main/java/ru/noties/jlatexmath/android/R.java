package ru.noties.jlatexmath.android;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int jlmv_alignHorizontal = 0x7f03009d;
    public static int jlmv_alignVertical = 0x7f03009e;
    public static int jlmv_background = 0x7f03009f;
    public static int jlmv_latex = 0x7f0300a0;
    public static int jlmv_textColor = 0x7f0300a1;
    public static int jlmv_textSize = 0x7f0300a2;
  }

  public static final class id {
    private id() {}

    public static int center = 0x7f080043;
    public static int end = 0x7f080057;
    public static int start = 0x7f0800a4;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] JLatexMathView = new int[] {
      0x7f03009d,
      0x7f03009e,
      0x7f03009f,
      0x7f0300a0,
      0x7f0300a1,
      0x7f0300a2
    };

    public static int JLatexMathView_jlmv_alignHorizontal = 0;
    public static int JLatexMathView_jlmv_alignVertical = 1;
    public static int JLatexMathView_jlmv_background = 2;
    public static int JLatexMathView_jlmv_latex = 3;
    public static int JLatexMathView_jlmv_textColor = 4;
    public static int JLatexMathView_jlmv_textSize = 5;
  }
}
