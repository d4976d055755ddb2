/*
 * Evaluates an arithmetic formula as the user types it and shows the result below it. evaluate
 * runs an operator-precedence parse over the formula's bytes, with one stack for values and one
 * for operator and function codes. precedence decides whether to reduce, push or close a pair. A
 * settings form picks degree or radian input for the trig functions, and another command opens a
 * BaseConverter that returns to this form.
 */
package unnamed;

import chen.MidletHost;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class CalculatorForm implements CommandListener, ItemStateListener
{
  public Form calcForm;
  
  private Form createForm;
  private Command 
          exitCommand = new Command("Выход", Command.EXIT, 1),
          createCommand = new Command("Создать", Command.SCREEN, 2),
          startCommand = new Command("Начало", Command.OK, 1),
          basesCommand = new Command("Кол-во преобр. системы", Command.BACK, 1);
  private TextField formulaField, resultField;    
  private ChoiceGroup modeGroup;
  /**
   * When true, the trig functions take radians; otherwise the input is converted from degrees
   * first. It changes only when the start command is chosen.
   */
  private boolean radians;
  /**
   * Both stacks are recreated on every evaluate and kept afterwards, so itemStateChanged can check
   * that both were emptied.
   */
  private DoubleStack valueStack, opStack;
   
   public CalculatorForm()
   {
    radians = true;
    calcForm = new Form("Калькулятор");
    createForm = new Form("Создать");
    
    formulaField = new TextField("Формула:", null, 256 ,TextField.ANY);
    resultField = new TextField("Результаты:", null, 256, TextField.ANY);      
    calcForm.append(formulaField);
    calcForm.append(resultField);    
    calcForm.addCommand(createCommand);
    calcForm.addCommand(basesCommand);    
    calcForm.setCommandListener(this);
    calcForm.setItemStateListener(this);      
    
    modeGroup = new ChoiceGroup("Режим", Choice.EXCLUSIVE);
    modeGroup.append("Угол", null);
    modeGroup.append("Радиан", null);
    // Index 1 is the radian entry, matching radians starting as true.
    modeGroup.setSelectedIndex(1, radians);
    createForm.append(modeGroup);    
    createForm.addCommand(startCommand);    
    createForm.addCommand(exitCommand);
    createForm.setCommandListener(this);
   }      
   
  public final void commandAction(Command cmd, Displayable d)
  {
   if (cmd == exitCommand)    
   { 
    MidletHost.display.setCurrent(MidletHost.show);
    return;
   }
   
   if (cmd == createCommand)
   {
    MidletHost.display.setCurrent(createForm);
    return;
   }
   
   if (cmd == startCommand)
   {
    // Index 1 is the radian entry; any other choice means degrees.
    radians = modeGroup.getSelectedIndex() == 1;
    MidletHost.display.setCurrent(calcForm);     
    return;
   }
   
   // Each use builds a new BaseConverter, with calcForm as the screen its calculator command
   // returns to; it shows itself (showing a form twice leaves it without focus in the emulator).
   if (cmd == basesCommand)    
    new BaseConverter(calcForm);
  }      

  // -1: reduce the operator on the stack first, 0: matching pair, 1: push the new token
  private static int precedence(double d, int i)
  {
   // d is the code on top of the operator stack and i is the incoming token, both character codes:
   // 35 '#', 40 '(', 41 ')', 42 '*', 43 '+', 45 '-', 47 '/', with 1..4 for functions. Example:
   // with '+' on top and '*' arriving, the result is 1, so '*' is pushed; with '*' on top and '+'
   // arriving, the result is -1, so the product is reduced first.
   switch((int)d)
   { 
    case 35: return i==35 ? 0 : 1;
    case 41: return -1;
    case 42:      
    case 47: return i==40 || i < 5 ? 1 : -1;      
    case 43: 
    case 45: return (i==42) || (i==47) || (i==40) || (i < 5) ? 1 : -1;
   }           
       
    // The top is '(' or a function code here, so only ')' closes it and every other token is
    // pushed.
    return i==41 ? 0 : 1;
  }

  
 private double evaluate()
 {
   valueStack = new DoubleStack();
   opStack = new DoubleStack();
   
   int i; 
   
   byte[] source, expr;
   // An empty formula returns 0 and leaves both fresh stacks empty.
   if ((i = (source = formulaField.getString().getBytes()).length + 1) <= 1) return 0.0D;
   
   expr = new byte[i];
   for (int k = 0; k < i - 1; k++) 
    expr[k] = source[k];    
   
   // '#' marks both ends of the expression
   expr[i - 1] = 35;
   
   opStack.push(35D);
   int j = 0;   
   while(j < i)
   {
    int k, l;        
    k = 0;
    
    // k is the length of the run of number characters starting at j; 0 means an operator or
    // function token starts here.
    for(l = j; l < i && ((expr[l] > 47 && expr[l] < 60) || expr[l] == 46); l++) k++;
    
    // Example: "2(3+1)" pushes '*' before '(', the ')' reduces 3+1 and closes the bracket, and the
    // final '#' reduces 2*4, giving 8.
    if (k == 0) 
    {    
       // implicit multiplication before an opening bracket
       if (j > 0 && expr[j] == 40 && ((expr[j - 1] < 90 && expr[j - 1] > 47) || expr[j - 1] == 41) && expr[j + 1] != 41)
        opStack.push(42D);

        int nameLength = 0;
        // Counts lowercase letters from j, the length of a function name. The name and the
        // character after it, normally '(', are skipped together by j += nameLength + 1, so the
        // function code on the stack stands in for the bracket and the matching ')' closes it.
        for (int i1 = j; i1 < i && expr[i1] > 96; i1++) nameLength++;
        byte b;       
        
        // functions are coded as 1 sin, 2 cos, 3 tan, 4 sqrt
        if (nameLength == 0) b = expr[j];        
        else
        {
          b = 0;
          if (expr[j] == 115 && expr[j + 1] == 105 && expr[j + 2] == 110) b = 1;
          if (expr[j] == 99 && expr[j + 1] == 111 && expr[j + 2] == 115) b = 2;
          if (expr[j] == 116 && expr[j + 1] == 97 && expr[j + 2] == 110) b = 3;
          if (expr[j] == 115 && expr[j + 1] == 113 && expr[j + 2] == 114 && expr[j + 3] == 116) b = 4;
        }
        
       // On -1, operators are reduced until the top no longer yields. A matching pair is then
       // closed; otherwise control falls through to case 1 and the token is pushed.
       switch(precedence(opStack.peek(),b))
       {
             case -1:
             while(precedence(opStack.peek(),b) == -1)
             {
              double right = valueStack.pop();
              double left = valueStack.pop();
              double op = opStack.pop();
              double result;
                      
              // The first value popped is the right operand and the second the left, so '-' and
              // '/' compute left minus right and left over right. Example: "8-3" pops 3 and then
              // 8, giving 5.
              switch((int)op) 
               {
                case 42: result = right * left; break;
                case 43: result = right + left; break;
                case 45: result = left - right; break;
                case 47:result = left / right;break;
                default:result = 0;break;
               }
             
               valueStack.push(result);
             }
               
             if (precedence(opStack.peek(), b)==0){  
              if (radians)
               applyFunction();
              else applyFunctionDeg();
              break;
             }
      
             case 1: opStack.push(b); break;
             case 0: 
              if (radians)
               applyFunction();
              else applyFunctionDeg();                
         }          
           
         j += nameLength + 1;
         continue;        
    }
        
     // The first loop sets pow to the place value of the leading digit by counting the digits
     // before the point. The second adds each digit times pow, dividing pow by ten per digit and
     // skipping the point. Example: "12.5" gives pow 10, then 1*10 + 2*1 + 5*0.1 = 12.5; ".5"
     // gives pow 0.1.
     double acc = 0.0D;
     double pow = 0.1;
     int i1 = j;     
                
     for(; i1 < j + k && expr[i1] != 46; i1++) pow *= 10.0;
         
     i1 = j;
                 
     while(i1 < j + k)
      if (expr[i1] != 46) { acc += (expr[i1] - 48) * pow; pow /= 10; i1++;}
      else i1++;
                 
     j += k;
     valueStack.push(acc);
    }
    
    // A complete parse leaves only the result here; itemStateChanged reports anything left on
    // either stack as an error.
    return valueStack.pop();
  }
    
  /**
   * Pops the top code. For 1..4 it replaces the top value with sin, cos, tan or sqrt of it; '#',
   * '(' and other codes are just dropped, which is how brackets and the end marker are closed.
   */
  private void applyFunction()
  {
   switch((int)opStack.pop())
   {
    case 1: valueStack.push(Math.sin(valueStack.pop())); return;
    case 2: valueStack.push(Math.cos(valueStack.pop())); return;
    case 3: valueStack.push(Math.tan(valueStack.pop())); return;
    case 4: valueStack.push(Math.sqrt(valueStack.pop())); return;
    case 35:
    case 40: return;
    default: return;    
   }                
  }
    
  /**
   * Works like applyFunction, except that sin, cos and tan convert their argument from degrees
   * first; sqrt is unchanged.
   */
  private void applyFunctionDeg()
  {
   switch((int)opStack.pop())
   {
    case 1: valueStack.push(Math.sin(Math.toRadians(valueStack.pop()))); return;
    case 2: valueStack.push((Math.cos(Math.toRadians(valueStack.pop())))); return; 
    case 3: valueStack.push((Math.tan(Math.toRadians(valueStack.pop())))); return;
    case 4: valueStack.push((Math.sqrt(valueStack.pop()))); return;     
    case 35:
    case 40: return;
    default: return;    
   }                
  }

  public final void itemStateChanged(Item item)
  {        
    if (item == formulaField) 
     {
      resultField.setString(String.valueOf(evaluate()));
      // Runs after the number is written, so a formula that did not reduce fully shows "error"
      // instead.
      if (!(valueStack.isEmpty() && opStack.isEmpty())) resultField.setString("error"); 
     }   
  }


}
