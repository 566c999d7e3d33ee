import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * Main.java
 *
 * Main application class
 * This class contains the application code.
 */

/**
 * The main application class, which is derived from MIDlet base class.
 *
 * @version 1.0 
 * 
 */
public class Main extends MIDlet implements CommandListener {
    
    // The string array containing the items for the main menu.
    private static final String[] menuItems = {
        "Numbers",
            "About",
            "Exit"
    };
    
    // The display for this MIDlet
    private Display display;
    
    
    // Displayable objects for this MIDlet    
    private List mainMenu, generatorList;
    private Form aboutForm, templateForm, setsForm;    
    private RecordStore recordStore;
    
    // Commands for this MIDlet
    private Command selectCommand = new Command ("Select", Command.OK, 1);    
    private Command backCommand  = new Command ("Back", Command.BACK, 1);
    private Command saveCommand, newCommand, deleteCommand, openCommand;
    private Command generateCommand; 
    
    // Components for the template form
    private TextField nameField, numbersField,  
    rangeFromField, rangeToField, setCountField;
    
    // Array of records.
    private String[] records;
    
    // Random generator shared by the generation methods.
    private static final Random random = 
        new Random(System.currentTimeMillis()); 
    
    // Settings of the currently opened template.
    private int numbersPerSet, rangeMin, rangeMax, setCount;
    
  /*
  * The caller invokes this method to indicate that the application
  * is entering the Active state.
  */
   public void startApp() throws MIDletStateChangeException {
    
    // startApp runs again after each resume, and the display then keeps the screen it had.
    if (display != null) {
        return;
    }
    display = Display.getDisplay(this);
    display.setCurrent(new SplashCanvas());    
    // The splash waits three seconds on its own thread, so that startApp returns and the splash
    // is painted before the menu.
    new Thread() {
     public void run() {
      try {
       Thread.sleep(3000);
      } catch (InterruptedException ie) {
       // Do nothing for now...
      }
      showMainMenu();
     }
    }.start();
  }

  /*
  * Called by the caller to inform the application to enter the
  * Paused state.
  * This method is left blank for lack of MIDlet-specific functionality.
  */   
  public void pauseApp() {

  }
  
 /*
   * Called by the caller to inform that the MIDlet will be destroyed.
  */   
  public void destroyApp(boolean unconditional) {
      closeRecordStore();
  }
  
  /**
   * Initializes and shows the main menu.
   * @see #mainMenu
   */   
  public final void showMainMenu() {       
      if (mainMenu == null) {
          mainMenu = new List("Lucky Numbers 1.0", Choice.IMPLICIT, menuItems, null);
          mainMenu.addCommand(selectCommand);
          mainMenu.setCommandListener(this);          
      }
   
     display.setCurrent(mainMenu);
  }
  
  /**
   * Initializes and shows the generator list.
   * @see #generatorList
   */   
  private void showGeneratorList() {
         
     if (generatorList == null) {
      generatorList = new List("Generators", Choice.IMPLICIT);
      openCommand = 
        new Command("Open", Command.ITEM, 2);
      newCommand = 
        new Command("New", Command.ITEM, 2);
      deleteCommand = 
        new Command("Delete", Command.ITEM, 2);      
      generatorList.addCommand(backCommand);     
      generatorList.addCommand(openCommand);
      generatorList.addCommand(newCommand);
      generatorList.addCommand(deleteCommand);
      generatorList.setCommandListener(this);
     }
     
     // Loaded only the first time. After a save or delete the callers reload themselves.
     if (records == null) {
         loadGenerators();
     }
     
     display.setCurrent(generatorList);
  }
  
  /**
   * Initializes and shows the numbers set form.
   * @see #setsForm
   */     
  private void showSetsForm() {
      if (setsForm == null) {
          setsForm = new Form("");
          generateCommand = 
            new Command("Generate", Command.ITEM, 1);
          setsForm.addCommand(backCommand);
          setsForm.addCommand(generateCommand);
          setsForm.setCommandListener(this);
      }
      
      // Parsed again on every open, since another template may be selected.
      loadSettings();
      display.setCurrent(setsForm);
  }
  
  /**
   * Initializes and shows the template form.
   * @see #templateForm
   */     
  private void showTemplateForm() {
      // The form is built once and reused, so the fields keep the last entered values.
      if (templateForm == null) {
          templateForm = new Form("Template");
          saveCommand = new Command("Save", Command.ITEM, 1);
                    
          // Field limits: name 12 characters, count and set count 2 digits (at most 99), range
          // bounds 4 characters.
          nameField = new TextField("Name", "", 12, TextField.ANY);          
          numbersField =  new TextField("How many numbers", "", 2, TextField.NUMERIC);
          rangeFromField = new TextField("Range from", "", 4, TextField.NUMERIC);
          rangeToField = new TextField("to", "", 4, TextField.NUMERIC);
          setCountField = new TextField("Number of set(s)", "1", 2, TextField.NUMERIC);
          
          templateForm.addCommand(backCommand);
          templateForm.addCommand(saveCommand);          
          templateForm.setCommandListener(this);                    
          templateForm.append(nameField);
          templateForm.append(numbersField);
          templateForm.append(rangeFromField);
          templateForm.append(rangeToField);
          templateForm.append(setCountField);          
      }
              
      display.setCurrent(templateForm);
  }
  
  /**
   * Initializes and shows the about form.
   * @see #aboutForm
   */     
  private void showAboutForm() {
      if (aboutForm == null) {
          aboutForm = new Form("About");
          aboutForm.append("Lucky Numbers 1.0\n(c) 2006 mobilesoft.example");
          aboutForm.addCommand(backCommand);
          aboutForm.setCommandListener(this);                    
      }
      
      display.setCurrent(aboutForm);
  }  
  
  /**
   * Loads templates from the record store.
   */   
  private void loadGenerators() {
            
      // Open the store if necessary.
      if (recordStore == null) {
          openRecordStore();
      }
      
      // Clean up the existing list items, if any.
      if (generatorList.size() > 0) {
          for (int i = generatorList.size() - 1; i >= 0; --i) {
              generatorList.delete(i);
          }
      }
      
      try {          
          // Sized to the current record count. An exception below is swallowed and leaves the list
          // and array only partly filled.
          records = new String[recordStore.getNumRecords()];
          System.out.println(recordStore.getNumRecords());
          RecordEnumeration re = 
              recordStore.enumerateRecords(null, null, false);
          
          int i = 0;
          while (re.hasNextElement()) {
              String record = new String(re.nextRecord());
              // The array index matches the list position because both are filled in the same
              // pass. This lets loadSettings and deleteGenerator use the list's selected index
              // directly.
              records[i++] = record;
              String title =
                record.substring(0, record.indexOf('|'));
              generatorList.append(title, null);
          }
       } catch (Exception e) {
           
       }
  }
  
  /**
   * Loads the settings of the selected template into the sets form.
   */   
  private void loadSettings() {
      
      // Clean up the existing controls in the sets Form.
      for (int i = setsForm.size() - 1; i >= 0; --i) {
          // Deleting index 0 once per item empties the form whatever its size.
          setsForm.delete(0);
      }
      
      // Obtain settings from the selected template. 
      int selIndex = generatorList.getSelectedIndex();
      // Needs a selection, which commandAction checks before opening this form.
      String template = records[selIndex];
      
      // Break the template line into fields delimited by '|'
      int delim = template.indexOf('|');
      String name = template.substring(0, delim);
      setsForm.setTitle(name);
      template = template.substring(delim + 1);
      
      delim = template.indexOf('|');
      numbersPerSet = Integer.parseInt(template.substring(0, delim));
      template = template.substring(delim + 1);                                       
      
      delim = template.indexOf('|');
      rangeMin = Integer.parseInt(template.substring(0, delim));
      template = template.substring(delim + 1);                
      
      delim = template.indexOf('|');
      rangeMax = Integer.parseInt(template.substring(0, delim));
      template = template.substring(delim + 1);     
      
      delim = template.indexOf('|');
      // The record ID after this delimiter is not read here.
      setCount = Integer.parseInt(template.substring(0, delim));
      
      String summary = "Generate " + setCount + " set(s) of " +
              numbersPerSet + " number(s)" + " from range " + 
              rangeMin + "-" + rangeMax + "\n";
      
      setsForm.append(summary);      
  }
  
  /**
   * Generate the specified numbers set according to the 
   * current settings.
   */   
  private void generateSets() {
      
      // Clean up the existing controls in the sets Form.
      for (int i = setsForm.size() - 1; i > 0; --i) {
          // Stops above index 0, so the summary appended by loadSettings stays and only the
          // previous sets are removed.
          setsForm.delete(i);
      }
      
      // Calculate the interval size of the range
      int interval = rangeMax - rangeMin;
      
      // Loop, each time generating a string containing 
      // __numbersPerSet__ unique values and appending the 
      // string to the control.
      for (int i = 0; i < setCount; ++i) {
          Hashtable set = new Hashtable();
          
          // Keep drawing values within the required range until
          // enough unique ones are collected.
          while (set.size() < numbersPerSet) {
              // randomInt(interval + 1) yields 0..interval, so adding rangeMin covers
              // rangeMin..rangeMax inclusive. For 1..49 that is 0..48 plus 1. A duplicate only
              // overwrites its own key, so the loop keeps drawing until numbersPerSet distinct
              // values exist. validateForm ensures the range holds enough of them.
              set.put(new Integer(randomInt(interval+1) + rangeMin), "");
          }
          
          // Concatenate the integers in the set
          String values = "";
          // Hashtable keys come back in no sorted order, so a set's numbers appear unordered.
          Enumeration e = set.keys();
          while (e.hasMoreElements()) {
              values = values + " " + e.nextElement();
          }
          
          // Write the set number and this set
          String setLabel = "Set #" + (i + 1) + " -" +  values + "\n";
          setsForm.append(setLabel);                    
      }
  }
  
  /**
   * Validates the template form; returns an error message,
   * or null if the data is valid.
   */     
  private String validateForm() {      
      
      String invalidDataError = "Invalid data";
      
      // Extract the fields from the form.
      String name = nameField.getString();      
      String numbers = numbersField.getString();
      String rangeFrom = rangeFromField.getString();
      String rangeTo = rangeToField.getString();
      String sets = setCountField.getString();
      
      // All fields must be nonempty.
      if (name.length() ==0 || numbers.length() == 0 ||
              rangeFrom.length() == 0 || rangeTo.length() == 0 ||
              sets.length() == 0) {
          return "All fields must be filled in";
      }
      
      // The name may not hold the '|' that separates the stored fields.
      if (name.indexOf('|') != -1) {
          return invalidDataError;
      }
      
      // Numbers per set must be positive
      int number = Integer.parseInt(numbers);
      if (number <= 0) {
          return invalidDataError;
      }
      
      // Parse the range values. 
      // The range interval must be wide enough to contain 
      // 'number' unique values.
      int min = Integer.parseInt(rangeFrom);
      int max = Integer.parseInt(rangeTo);
      
      // Requires max - min to exceed the count. With 6 numbers, 1..7 is rejected and 1..8
      // accepted. This keeps the unique-draw loop in generateSets finite.
      if (min >= max || Math.abs(max - min) <= number) {
          return invalidDataError;
      }     
      
      // Parse the sets count value
      int s = Integer.parseInt(sets);      
      if (s <= 0) {
          return invalidDataError;
      }
      
      // No error returned.
      return null;      
  }
  
  /**
   * Builds the record line from the template form fields,
   * followed by the record ID it will be stored under.
   */     
  private String buildRecord() {
      
      String record = "";
          
      // Concatenate the data into a single line separated by |
      record += nameField.getString() + "|";
      record += numbersField.getString() + "|";
      record += rangeFromField.getString() + "|";      
      record += rangeToField.getString() + "|";      
      // The set count is also followed by '|', because loadSettings reads it up to the next
      // delimiter. The record ID then comes last.
      record += setCountField.getString() + "|";      
      try {
          // The line ends with the ID the next addRecord call will receive, so a stored line reads
          // like "Lotto|6|1|49|2|3". deleteGenerator reads this ID back from after the last '|'.
          record += recordStore.getNextRecordID();          
      } catch (RecordStoreNotOpenException rnoe) {
          
      } catch (RecordStoreException rse) {
          
      }
      
      return record;
   }
  
  /**
   * Deletes the selected generator from the record store.
   */   
  private void deleteGenerator() {
      
      // Retrieve the selected generator
      int selIndex = generatorList.getSelectedIndex();
      if (selIndex != -1) {
          String template = records[selIndex];
          // The record ID is the text after the last '|'.
          int recordIdDelim = template.lastIndexOf('|');
          int recordId = Integer.parseInt(
            template.substring(recordIdDelim + 1));
          
          try {
              recordStore.deleteRecord(recordId);
          } catch (RecordStoreNotOpenException e) {          
          } catch (InvalidRecordIDException e) {
          } catch (RecordStoreException e) {            
          }
          
          // Rebuilds both the list and records so their indexes stay aligned after the removal.
          loadGenerators();
      }
  }
  
  /**
   * Returns a non-negative random value below the given interval.
   */      
  public static int randomInt(int interval) {
      // The remainder of a signed value lies between -(interval - 1) and interval - 1, so its
      // absolute value is 0..interval - 1. An interval of zero throws ArithmeticException.
      return Math.abs(random.nextInt() % interval);
  }
  
  /**
   * This method is called by the system when any action 
   * is performed by the user.
   */      
  public void commandAction(Command c, Displayable d) {
      
      if (d == mainMenu) {
          // The index follows menuItems: Numbers, About, Exit. The list is IMPLICIT, so any
          // command on it is handled by the selected item.
          switch (mainMenu.getSelectedIndex()) {                              
              case 0:
                  showGeneratorList();
                  break;
              case 1:   
                  showAboutForm();                  
                  break;
              case 2:
                  exitApp();
                  break;
          }
      } 
      if (d == generatorList) {
          if (c == backCommand) {
              showMainMenu();
          } 
          // Open does nothing without a selection, since loadSettings indexes records by it.
          if (c == openCommand && generatorList.getSelectedIndex() != -1) {
              showSetsForm();
          } 
          if (c == newCommand) {
              showTemplateForm();
          } 
          if (c == deleteCommand) {
              deleteGenerator();
          } 
      } 
      if (d == templateForm) {
          if (c == backCommand) {
              showGeneratorList();
          } else {              
              // Any command other than Back on this form is Save.
              String error = validateForm();
              if (error == null) {
                  if (recordStore == null) {
                      openRecordStore();
                  }
                  boolean saved = false;
                  try {
                      // Built after the store is open, because buildRecord reads the next record
                      // ID from it.
                      String record = buildRecord();
                      // Encoded with the platform default charset, the same one new String(bytes)
                      // uses in loadGenerators.
                      byte[] bytes = record.getBytes();
                      recordStore.addRecord(bytes, 0, 
                          bytes.length);
                      saved = true;
                  } catch (RecordStoreNotOpenException rnoe) {
                      
                  } catch (RecordStoreFullException rfe) {
                      
                  } catch (RecordStoreException rse) {
                      
                  }
                  if (!saved) {
                      // A full store or one that is not open: warn and stay on the form.
                      Alert a = new Alert("Warning", "The template could not be saved", null, AlertType.WARNING);
                      a.setTimeout(Alert.FOREVER);
                      display.setCurrent(a, templateForm);
                      return;
                  }
                  // Reloaded here because showGeneratorList skips loading once records exist.
                  loadGenerators();
                  showGeneratorList();
              } else {
                  Alert a = new Alert("Warning", error, null, AlertType.WARNING);
                  a.setTimeout(Alert.FOREVER);
                  display.setCurrent(a, templateForm);
              }
          }
      } 
      if (d == setsForm) {
          if (c == backCommand) {
              showGeneratorList();
          } else {
              generateSets();
          }
      } 
      if (d == aboutForm) {
          // Back is the only command on this form.
          showMainMenu();
      } 
  }
  
  /*
   * Opens the record store
   */   
  private void openRecordStore() {   
          
       try {
           // The store "g" is created on first use. On failure recordStore stays null.
           recordStore = RecordStore.openRecordStore("g", true);
       } catch (RecordStoreFullException rfe) {

       } catch (RecordStoreNotFoundException rnfe) {

       } catch  (RecordStoreException rse) {

       }
    
    }
  
  /*
   * Closes the record store
   */   
    private void closeRecordStore() {       
        
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();              
            } catch (RecordStoreNotOpenException rse) {
            } catch (RecordStoreException rse) {
                
            }
        }
      
        
    }
    
  /*
   * Called when quitting the application
   */   
    private void exitApp() {            
        // The store is closed before the MIDlet reports itself destroyed.
        closeRecordStore();
        destroyApp(true);
        notifyDestroyed();
    }
    
}
