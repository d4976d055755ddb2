/*
 * Settings form for buffer and memory sizes. The settings are kept as eight selected indexes in a
 * single record of a record store, and applyStoredSettings turns them into the public static sizes
 * that the rest of the program reads. The constructor builds the choices through loadChoices,
 * falls back to default selections when no valid record exists, and shows the form. Saving writes
 * the indexes and then has applyStoredSettings read the record back into the statics.
 * applyStoredSettings can also run alone, without the form; when no record exists it leaves the
 * statics as they are.
 */
package unnamed;

import chen.MidletHost;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

public final class MemorySettings extends Form implements CommandListener {

  public static int interruptMode = 0;
  
  /**
   * Each default equals what applyStoredSettings derives from the constructor's default index, so
   * an unsaved start and a saved default agree: read memory index 3 gives 64k times 8, which is 1
   * << 19.
   */
  public static int readBufferSize = 1 << 19;

  public static int rarPpmMemory   = 1 << 20;

  public static int rarMemory = 1 << 19;

  public static int textBufferSize = 1 << 16;

  public static int textCharBufferSize = 1 << 12;

  public static int inputBufferSize = 1 << 16;

  public static int outputBufferSize = 1 << 16;


  private Command saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Command.OK, 1);

  private Command backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);

  private ChoiceGroup readMemoryChoice, rarPpmChoice, rarMemoryChoice, textBufferChoice, textCharChoice, inputBufferChoice, outputBufferChoice, interruptChoice;
 
  public MemorySettings() {

    super("\u041d\u0430\u0441\u0442\u0440. \u043f\u0430\u043c\u044f\u0442\u0438");
    
    addCommand(saveCommand);
    
    addCommand(backCommand);

    setCommandListener(this);
    
    // loadChoices creates every ChoiceGroup, so it must run before these setSelectedIndex calls.
    // The defaults apply when the record is missing or unreadable.
    if (!loadChoices()) {
   
      readMemoryChoice.setSelectedIndex(3, true);

      rarMemoryChoice.setSelectedIndex(3, true);

      rarPpmChoice.setSelectedIndex(4, true);

      textBufferChoice.setSelectedIndex(0, true);

      textCharChoice.setSelectedIndex(1, true);

      inputBufferChoice.setSelectedIndex(2, true);

      outputBufferChoice.setSelectedIndex(2, true);

      interruptChoice.setSelectedIndex(0, true);

    } 
       
    MidletHost.display.setCurrent(this);
  }

  private boolean loadChoices() {

    String[] sizeStrings = {"64k", "128k", "256k", "512k", "1M", "2M", "4M", "8M"};

    String[] textBufferSizes = {"64k", "128k", "256k", "512k"};

    String[] textCharSizes = {"2k", "4k", "8k", "16k", "32k", "64k"};

    String[] bufferSizes = {"16k", "32k", "64k", "128k", "256k", "512k", "1M", "2M"};

    // There are four modes, and interruptMode later holds the selected position, 0 to 3.
    String[] interruptModes = {"\u0411\u044b\u0441\u0442\u0440\u043e \u0441 \u0430\u0440\u0445\u0438\u0432\u043e\u043c",
            "\u041c\u0435\u0434\u043b\u0435\u043d\u043d\u043e \u0441 \u0430\u0440\u0445\u0438\u0432\u043e\u043c",
            "\u0411\u044b\u0441\u0442\u0440\u043e \u0431\u0435\u0437 \u0430\u0440\u0445\u0438\u0432\u0430",
            "\u041c\u0435\u0434\u043b\u0435\u043d\u043d\u043e \u0431\u0435\u0437 \u0430\u0440\u0445\u0438\u0432\u0430"};

    readMemoryChoice = new ChoiceGroup("\u0414\u043e\u043b\u0436\u043d. \u0447\u0438\u0442. \u0432 \u043f\u0430\u043c\u044f\u0442\u0438",

                    Choice.POPUP, sizeStrings, null);

                    rarPpmChoice = new ChoiceGroup("RarPPM\u043c\u0430\u043a\u0441. \u043f\u0430\u043c\u044f\u0442\u044c \u0434\u043b\u044f",

                    Choice.POPUP, sizeStrings, null);

                    interruptChoice = new ChoiceGroup("\u0423\u0441\u0442\u0430\u043d\u043e\u0432. \u043f\u0435\u0440\u0435\u0440\u044b\u0432", Choice.POPUP, interruptModes, null);

   rarMemoryChoice = new ChoiceGroup("Rar\u043c\u0430\u043a\u0441. \u043f\u0430\u043c\u044f\u0442\u044c \u0434\u043b\u044f", Choice.POPUP, sizeStrings, null);
    
   textBufferChoice = new ChoiceGroup("Txt\u043f\u0430\u043c\u044f\u0442\u044c \u0431\u0443\u0444\u0435\u0440\u0430", Choice.POPUP, textBufferSizes, null);
 
   textCharChoice = new ChoiceGroup("Txt\u0445\u0430\u0440\u0430\u043a\u0442\u0435\u0440 \u0431\u0443\u0444\u0435\u0440\u0430", Choice.POPUP, textCharSizes, null);
    
   inputBufferChoice = new ChoiceGroup("\u0412\u0445\u043e\u0434\u043d\u043e\u0439 \u043f\u043e\u0442\u043e\u043a \u0431\u0443\u0444\u0435\u0440\u0430", Choice.POPUP, bufferSizes, null);

   outputBufferChoice = new ChoiceGroup("\u0412\u044b\u0445\u043e\u0434\u043d\u043e\u0439 \u043f\u043e\u0442\u043e\u043a \u0431\u0443\u0444\u0435\u0440\u0430", Choice.POPUP, bufferSizes, null);
    
   // Append order sets only the on-screen order. The record uses a different order, with rar
   // memory before rar PPM.
   append(readMemoryChoice);
   
   append(rarPpmChoice);

   append(rarMemoryChoice);

   append(textBufferChoice);

   append(textCharChoice);

   append(inputBufferChoice);

   append(outputBufferChoice);

   append(interruptChoice);
    
   RecordStore r = null;
   try {
          
        
        if ((r = RecordStore.openRecordStore("chen.mem", false)) != null) {
     
          r.getNextRecordID();
        }

        // Record 1 holds all the settings. A missing store throws before this line, leaves r null
        // and lands in the catch.
        byte[] b = r.getRecord(1);

        // Byte positions follow the order commandAction writes: read memory, rar memory, rar PPM,
        // text buffer, text char, input, output, interrupt.
        readMemoryChoice.setSelectedIndex(b[0], true);

        rarMemoryChoice.setSelectedIndex(b[1], true);

        rarPpmChoice.setSelectedIndex(b[2], true);

        textBufferChoice.setSelectedIndex(b[3], true);

        textCharChoice.setSelectedIndex(b[4], true);
    
        inputBufferChoice.setSelectedIndex(b[5], true);

        outputBufferChoice.setSelectedIndex(b[6], true);

        interruptChoice.setSelectedIndex(b[7], true);

        r.closeRecordStore();
 
     return true;

    } catch (Throwable ex) {
    
     // SecurityException, RecordStoreNotFoundException, a missing record or a stored index out
     // of range; an opened store is closed.
     try { r.closeRecordStore(); } catch (Throwable e) {}
    
     return false;   
   }
 }
     
    
  public final void commandAction(Command c, Displayable s) {

     if (c == saveCommand) {

       RecordStore r = null;
       try {

        // Each index fits in a byte, because the longest list has eight entries. This order must
        // match loadChoices and applyStoredSettings.
        byte[] bs = 
            {(byte)readMemoryChoice.getSelectedIndex(),
             (byte)rarMemoryChoice.getSelectedIndex(),
             (byte)rarPpmChoice.getSelectedIndex(),
             (byte)textBufferChoice.getSelectedIndex(),
             (byte)textCharChoice.getSelectedIndex(),
             (byte)inputBufferChoice.getSelectedIndex(),
             (byte)outputBufferChoice.getSelectedIndex(),
             (byte)interruptChoice.getSelectedIndex()
            };
            
         r = RecordStore.openRecordStore("chen.mem", true);
    
        // Record IDs start at 1, so a next ID below 2 means no record has been added yet.
        if (r.getNextRecordID() < 2) {
       
          // First save adds the record.
         
          r.addRecord(bs, 0, bs.length);

        } else {

          //  Modify settings record.
          
          r.setRecord(1, bs, 0, bs.length);
        }

        r.closeRecordStore();

    //  Set vars
    
       applyStoredSettings();
       
       // This is reached only after the record is written and the statics are reloaded. Any
       // failure instead closes the store and shows the exception text.
       MidletHost.display.setCurrent(MidletHost.show);

       } catch (Throwable ex) {
      
        try { r.closeRecordStore(); } catch (Throwable e) {}
        MidletHost.show.showMessage("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c", ex.toString());
       }
       
      } else if (c == backCommand) {   
 
         MidletHost.display.setCurrent(MidletHost.show);  
      }
    }

   public static void applyStoredSettings() {

      RecordStore manager = null;
      try {
        
       // The record is read only once one exists; without it every static keeps its current value.
       if ((manager = RecordStore.openRecordStore("chen.mem", false)) != null && manager.getNextRecordID() >= 2) {

        byte[] values = manager.getRecord(1);

        // Each stored index selects a power-of-two size.

        readBufferSize = (1 << values[0]) * 64 * 1024;

        // Index i gives 64k << i, so the first size list maps directly: index 3 gives 512k and
        // index 4 gives 1M.
        rarMemory = (1 << values[1]) * 64 * 1024;

        rarPpmMemory = (1 << values[2]) * 64 * 1024;

        textBufferSize = (1 << values[3]) * 64 * 1024;

        // Dividing by 32 maps the text char list to 2k << i, so index 1 gives 4k.
        textCharBufferSize = (1 << values[4]) * 64 * 1024 / 32;

        // Dividing by 4 maps the buffer lists to 16k << i, so index 2 gives 64k.
        inputBufferSize = (1 << values[5]) * 64 * 1024 / 4;

        outputBufferSize = (1 << values[6]) * 64 * 1024 / 4;

        // The interrupt mode is stored as the index itself, 0 to 3.
        interruptMode = values[7]; 
       }
       
      } catch (Exception ex) {
      } finally {
        // Also closes a store that has no record yet or failed to read.
        try { manager.closeRecordStore(); } catch (Exception ex) {}
     }
   }
 }
