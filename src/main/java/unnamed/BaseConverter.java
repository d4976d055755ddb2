/*
 * Converts one number between several radixes. An input form collects a list of bases, and a
 * result form shows one text field per base; editing any field rewrites all the others in their
 * own base. The constructor starts with bases 10, 2 and 16 and shows the result form at once. The
 * start command reads the bases back from the input fields, checks that each lies in 2..36 and
 * rebuilds the result form. Exit returns to the host's message canvas, and the calculator command
 * returns to the screen passed to the constructor.
 */
package unnamed;

import chen.MidletHost;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class BaseConverter implements CommandListener, ItemStateListener
{
  /**
   * Digit characters for values 10 and up, indexed by the value minus 10.
   */
  private char[] alphabet;  
  /**
   * bases[i] is the radix shown by resultFields[i]; the start command replaces both arrays
   * together, so their lengths match.
   */
  private int[] bases;    
  Form resultForm;
  private Form inputForm;    
  private Command 
          exitCommand = new Command("Выход", Command.EXIT, 1),
          createCommand = new Command("Создать", Command.SCREEN, 2),
          startCommand = new Command("Начало преобр.", Command.OK, 1),
          incCommand = new Command("Увеличить", Command.SCREEN, 1),
          calcCommand = new Command("Калькулятор", Command.BACK, 1);

  private TextField[] resultFields;
  private TextField[] inputFields;   
  private Displayable parent;
  private int inputCount;
  /**
   * Scratch space for the digits built by toBase, reused on every call.
   */
  private byte buffer[] = new byte[256];

  public BaseConverter(Displayable parent)
  {
    this.parent = parent;
    // digits above 9 are written as 'A'..'Z'
    alphabet = new char[26];
    for (int i = 0; i < 26; i++)
     alphabet[i] = (char)(i + 65);
    // Ten input fields exist, but only the first inputCount are on the input form; the increase
    // command appends the next one.
    inputFields = new TextField[10];
    for (int i = 0; i < inputFields.length; i++) 
     inputFields[i] = new TextField("Hex: ", null, 10, TextField.NUMERIC);
  
    inputForm = new Form("Создать");
    resultForm = new Form("Кол-во преобр. системы");
    
    bases = new int[] {10, 2, 16};
    resultFields = new TextField[3];
    inputForm.addCommand(exitCommand);
    inputForm.addCommand(startCommand);
    inputForm.addCommand(incCommand);
    for (int i = 0; i < 3; i++) 
     inputForm.append(inputFields[i]);    
    // Counts the input fields currently on the form, starting with the three appended above.
    inputCount = 3;
    inputForm.setCommandListener(this);
 
    buildResults();
  }
  
  
  /**
   * Appends one field per entry in bases, using NUMERIC input only for bases up to 10 because
   * higher bases need letters. It then registers the listener and commands and shows the form. The
   * start command calls it again after deleteAll, so the commands are added again each time.
   */
  private void buildResults()
  {
    for (int i = 0; i < resultFields.length; i++) 
    {
     resultFields[i] = new TextField(bases[i] + "Hex: ", null, 80, (bases[i] < 11) ? TextField.NUMERIC : TextField.ANY);
     resultForm.append(resultFields[i]);
    }
    
    resultForm.setItemStateListener(this);
    resultForm.addCommand(createCommand);
    resultForm.addCommand(calcCommand);
    resultForm.setCommandListener(this);
    MidletHost.display.setCurrent(resultForm);
  }  

  public final void commandAction(Command cmd, Displayable d)
  {
    if (cmd == exitCommand)
    {
      MidletHost.display.setCurrent(MidletHost.show);
      return;
    }
    
    if (cmd == startCommand)
    {
      int[] b = new int[inputCount];
      // An empty field parses as 0, and text that fails to parse leaves the slot at 0, so both
      // fail the range check. On the first base outside 2..36 a message is shown and the method
      // returns before the result form or the bases change.
      for (int i = 0; i < inputCount; i++) 
      {           
       try{ b[i] = (int)parseField(inputFields[i], 10);}catch(Exception e){}
       
       if (!(b[i] >= 2 && b[i] <= 36))
       {
         MidletHost.show.showMessage("Ошибка", "Группа должна быть больше 1 и меньше 37");
         return;
       }       
       
      }
      
      resultForm.deleteAll();
      bases = b;
      resultFields = new TextField[inputCount];
      buildResults();      
      
      return;  
    }
    
    if (cmd == createCommand)
    {
      MidletHost.display.setCurrent(inputForm);
      return;  
    } 
    
    // Only the ten input fields can be added.
    if (cmd == incCommand && inputCount < inputFields.length)
    {
      inputForm.append(inputFields[inputCount]);
      inputCount++;
      return;  
    }
    
    if (cmd==calcCommand) MidletHost.display.setCurrent(parent);
  }
  
  
  /**
   * An empty field counts as 0. Otherwise Long.parseLong reads the text in the given base and
   * throws NumberFormatException on text it can't read, which the callers catch.
   */
  private static long parseField(TextField textfield, int base)
  {
    if (textfield.getString().length() > 0)    
     return Long.parseLong(textfield.getString(), base);
       
    return 0;
  }  
  
  /**
   * Digits come out least significant first from repeated division and are pushed on a stack, then
   * popped into buffer so they read most significant first. A negative value loses its sign, and 0
   * gives an empty string. Example: 255 in base 16 gives 15 and then 15, each mapped to
   * alphabet[5], so the result is "FF".
   */
  private String toBase(long value, int base)
  {
    IntStack st = new IntStack();
    if (value < 0) value = -value;
    
    for (; value > 0; value /= base) 
     {
                
        int x = (int)(value % base);          
        // Values below 10 map to the characters '0'..'9' by adding 48.
        st.push((x < 10) ? (x + 48) : alphabet[x - 10]);
    
     }
    
    int i = 0;
    while (st.hasItems()) buffer[i++] = (byte)st.pop();
    
    return new String(buffer, 0, i);
  }  
  
  public final void itemStateChanged(Item item)
  {
    // Starts at -1 because the loop increments before it compares, leaving i at the index of the
    // edited field.
    int i = -1;    
    do i++; while(i<resultFields.length && resultFields[i] != item);
    
    long val = 0;
    try {
          val = parseField(resultFields[i], bases[i]);
        }catch (Exception e){}
    
    // Every field except the edited one is rewritten, so the user's own text is never replaced. A
    // value that failed to parse is spread as 0.
    for (int j = resultFields.length - 1; j > i; j--)
     resultFields[j].setString(toBase(val, bases[j]));
    
    for (int j = 0; j < i; j++)
     resultFields[j].setString(toBase(val, bases[j]));
  }
}
