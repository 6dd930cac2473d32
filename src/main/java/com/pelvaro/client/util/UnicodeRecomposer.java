package com.pelvaro.client.util;

/**
 * Utility class enabling Unicode recomposition: a base character followed by
 * a combining mark is replaced with the matching precomposed character.
 */
public class UnicodeRecomposer 
{
  /**
   * Null is returned unchanged. A base character is combined only when the next character is one
   * of the combining marks in the mapping.
   */
  public static String recompose(String s)
  {
    if(s != null)
    {
      char[] sChar = s.toCharArray();

      // Start at the end and working backwards see if we should replace two chars with one
      for (int i = sChar.length-1; i>0; i--)
      {
        charHashtable ht = (charHashtable)mapping.get(sChar[i]);
        if (ht != null)
        {
          Character newChar = (Character)ht.get(sChar[i-1]);
          if (newChar != null)
          {
            // Remove the character at position i
            // Move the new character into position i-1
            sChar[i] = 0;
            sChar[i-1] = newChar.charValue();
            // If we make a substitution keep overstriking without starting afresh
            --i;
          }
        }
      }
  
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i< sChar.length; i++)
      {
        if (sChar[i] != 0)
          sb.append(sChar[i]);
      }
      s = sb.toString();
    }
    return s;
  }

  /**
   * Outer keys are combining marks, and each maps to an inner table from base character to
   * precomposed character.
   */
  private final static charHashtable mapping;
  static
  {
    charHashtable japCircle = new charHashtable();
    // In the ha..ho rows, each step of 3 covers a base and its two marked forms. The semi-voiced
    // form sits two code points above the base, so 0x306F maps to 0x3071.
    for (int i = 0x306F; i <= 0x307B; i=i+3)
      japCircle.put(i, (char)(i+2));
    for (int i = 0x30CF; i <= 0x30DB; i=i+3)
      japCircle.put(i, (char)(i+2));
   
    charHashtable japDoubleDot = new charHashtable();
    // hiragana ka .. chi
    for (int i = 0x304B; i <= 0x3061; i=i+2)
      japDoubleDot.put(i, (char)(i+1));
    // hiragana tsu, te, to
    for (int i = 0x3064; i <= 0x3068; i=i+2)
      japDoubleDot.put(i, (char)(i+1));
    // hiragana ha .. ho
    for (int i = 0x306F; i <= 0x307B; i=i+3)
      japDoubleDot.put(i, (char)(i+1));
    japDoubleDot.put('う', 'ゔ');
    // katakana ka .. chi
    for (int i = 0x30AB; i <= 0x30C1; i=i+2)
      japDoubleDot.put(i, (char)(i+1));
    // katakana tsu, te, to
    for (int i = 0x30C4; i <= 0x30C8; i=i+2)
      japDoubleDot.put(i, (char)(i+1));
    // katakana ha .. ho
    for (int i = 0x30CF; i <= 0x30DB; i=i+3)
      japDoubleDot.put(i, (char)(i+1));
    // katakana wa, wi, we, wo
    for (int i = 0x30EF; i <= 0x30F2; i++)
      japDoubleDot.put(i, (char)(i+8));
    // special case with katakana "u".
    japDoubleDot.put('ウ', 'ヴ');
   
    charHashtable grave = new charHashtable();
    grave.put('A', 'À');
    grave.put('a', 'à');
    grave.put('E', 'È');
    grave.put('e', 'è');
    grave.put('I', 'Ì');
    grave.put('i', 'ì');
    grave.put('O', 'Ò');
    grave.put('o', 'ò');
    grave.put('U', 'Ù');
    grave.put('u', 'ù');

    charHashtable acute = new charHashtable();
    acute.put('A', 'Á');
    acute.put('a', 'á');
    acute.put('E', 'É');
    acute.put('e', 'é');
    acute.put('I', 'Í');
    acute.put('i', 'í');
    acute.put('O', 'Ó');
    acute.put('o', 'ó');
    acute.put('U', 'Ú');
    acute.put('u', 'ú');
    acute.put('Y', 'Ý');
    acute.put('y', 'ý');
   
    charHashtable circumflex = new charHashtable();
    circumflex.put('A', 'Â');
    circumflex.put('a', 'â');
    circumflex.put('E', 'Ê');
    circumflex.put('e', 'ê');
    circumflex.put('I', 'Î');
    circumflex.put('i', 'î');
    circumflex.put('O', 'Ô');
    circumflex.put('o', 'ô');
    circumflex.put('U', 'Û');
    circumflex.put('u', 'û');
   
    charHashtable tilde = new charHashtable();
    tilde.put('A', 'Ã');
    tilde.put('a', 'ã');
    tilde.put('O', 'Õ');
    tilde.put('o', 'õ');
    tilde.put('N', 'Ñ');
    tilde.put('n', 'ñ');

    charHashtable dia = new charHashtable();
    dia.put('A', 'Ä');
    dia.put('a', 'ä');
    dia.put('E', 'Ë');
    dia.put('e', 'ë');
    dia.put('I', 'Ï');
    dia.put('i', 'ï');
    dia.put('O', 'Ö');
    dia.put('o', 'ö');
    dia.put('U', 'Ü');
    dia.put('u', 'ü');
    // This precomposed character lies outside Latin-1, so it is written as an escape.
    dia.put('Y', '\u0178');
    dia.put('y', 'ÿ');
    
    charHashtable ringAbove = new charHashtable();
    ringAbove.put('A', 'Å');
    ringAbove.put('a', 'å');

    charHashtable cedilla = new charHashtable();
    cedilla.put('C', 'Ç');
    cedilla.put('c', 'ç');
  
    mapping = new charHashtable();
    mapping.put('\u309a', japCircle);     /* combining semi-voiced sound mark */
    mapping.put('\u3099', japDoubleDot);  /* combining voiced sound mark */
    mapping.put('\u0300', grave);         /* combining grave accent */
    mapping.put('\u0301', acute);         /* combining acute accent */
    mapping.put('\u0302', circumflex);    /* combining circumflex accent */
    mapping.put('\u0303', tilde);         /* combining tilde */
    mapping.put('\u0308', dia);           /* combining diaeresis */
    mapping.put('\u030a', ringAbove);     /* combining ring above */
    mapping.put('\u0327', cedilla);       /* combining cedilla */
  }

  // Overstriking table
  static class charHashtable extends IntHashtable
  {
    /**
     * Char keys are widened to int. The int overload lets the code-point loops insert without a
     * cast.
     */
    public void put(char k1, char v)
    {
      super.put((int)k1,new Character(v));
    }

    public void put(int k1, char v)
    {
      super.put(k1,new Character(v));
    }

    /**
     * This overload stores the nested per-mark tables.
     */
    public void put(char k1, Object v)
    {
      super.put((int)k1,v);
    }

    public Object get(char key)
    {
      return super.get((int)key);
    }
  }


}
