/*
 * Drives the editor's menu system: it builds every list, form and text box shown over the editor
 * canvas, and turns the user's choices into calls on the current buffer, the file dialog and the
 * stored settings. showMenu records the screen it builds in mode and makes that screen current.
 * commandAction reads mode later to decide what a select, back, paste, save or template command
 * means. Some dialog fields are reused by several screens, so the handlers depend on whichever
 * showMenu call last filled them. Template add and edit forms are built inside commandAction and
 * use modes 10 and 11, which showMenu never builds itself.
 */
package app.editor;

import chen.MidletHost;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the single CommandListener for every screen it creates. All routing depends on the
 * private mode value, which holds the id of the last screen shown: -1 is the canvas, 0 to 9 and 12
 * to 15 come from showMenu, and 10 and 11 are the template forms.
 */
final public class EditorMenu implements CommandListener
{
    // Current mode.
    private int mode;
	public Display display;
    /**
     * Created with a reference back to this menu, so the canvas can call showMenu, and every edit
     * here goes to its current buffer.
     */
    public EditorCanvas canvas;    // Editor canvas.
    /**
     * Rebuilt each time a list menu is shown, so getSelectedIndex in commandAction always refers
     * to the list most recently built by showMenu.
     */
    private List menuList;         // Main menu list.
    private List classList;        // Classlist menu.
    private FileDialog fileDialog; // File dialog.
	/**
	 * Shared by several screens: the search text, the go-to line number, and the template name in
	 * the template forms. The select handler sets it to null after each use.
	 */
	private TextField searchField; // Search model.
    /**
     * Holds the replacement text in the replace dialog and the numeric cursor-left count in the
     * template forms.
     */
    private TextField replaceField;// Replace model.
	/**
	 * Left non-null once the editor settings form has been built, so a later paste also tries to
	 * write the clipboard into it.
	 */
	private TextField templateField;
	/**
	 * Holds the number of characters the cursor moves back after the new-document template is
	 * applied, and is read back when editor settings are saved.
	 */
	private TextField startRowField;
	/**
	 * Shown as the line editor screen. The paste handler compares the command's source against
	 * this field to choose between inserting at the caret and filling dialog fields.
	 */
	public TextBox lineEditor;     // Simple line editor.
	/**
	 * Exclusive group shared by search and replace. Index 0 moves down, 1 moves up and 2 starts
	 * from the top row.
	 */
	private ChoiceGroup directionGroup;
    private ChoiceGroup displayGroup;
    private ChoiceGroup fontGroup;
    private ChoiceGroup fontSizeGroup;
    private ChoiceGroup highlightGroup;
    private Command saveCommand;
    private Command addTemplateCommand;
    private Command deleteTemplateCommand;
    private Command editTemplateCommand;
    private Command cancelCommand; 
    private Command pasteCommand;
    private Command backCommand;  
    private Command selectCommand;
    private Command insertCommand;
    /**
     * Filled from the selected lines when the API view is opened. The insert command indexes it
     * with the class list's selection, so the two must stay in step.
     */
    private String[] classNames=new String[0]; // Class names for the class list.
    /**
     * Lives only in this object; copy, cut and the paste commands all read or write this one
     * string.
     */
    private String clipboard = "";             // internal clipboard.    


    /**
     * Default constructor. Creates menu canvas, file dialog and
     * reads configuration data from settings.
     */
    public EditorMenu()
    {
        // Load settings.
        Settings.load();
        // Settings and templates are loaded before the canvas exists, so the canvas and the reopen
        // check below see stored values.
        Settings.loadTemplates();

        // Shared Display owned by the host midlet; every screen change here goes through it.
        display = MidletHost.display;
        
		// The canvas is created before the file dialog, because the branch below either adds a
		// buffer to it or lets the dialog reopen files into it.
		canvas = new EditorCanvas(this);
		fileDialog = new FileDialog(this);
		
        
        // When reopening is off, or no file list was stored, the editor starts with one empty
        // buffer. Otherwise the no-argument show of the file dialog handles the stored list.
        if(!Settings.reopenFiles || Settings.lastFile.equals(""))
        	canvas.addNewBuffer();
        else fileDialog.show();
        
        // Initialize commands.
        cancelCommand = new Command("Отменить", Command.ITEM, 98);
        // Lower priority numbers are offered first by the device. The insert command (class list)
        // and the paste command (text screens) both carry the label "Вставить" but are told apart
        // by identity in commandAction.
        insertCommand = new Command("Вставить", Command.OK, 99);
        backCommand = new Command("Назад", Command.BACK,100);
        selectCommand = new Command("Выбрать", Command.OK,0);
        pasteCommand = new Command("Вставить", Command.OK,1);
        saveCommand = new Command("Сохранить", Command.OK,0);
        addTemplateCommand = new Command("Доб. шаблон", Command.ITEM,0);
        editTemplateCommand = new Command("Изм. шаблон", Command.ITEM,1);
        deleteTemplateCommand = new Command("Удалить шаблон", Command.ITEM,2);
    }

    /**
     * Shows class list menu.
     * @param title - menu title.
     */
    private void showClassList(String title)
    {
        // Show menu.
		if(classNames.length > 0)
		{
	        // The title is the selected text followed by "Класс". The list is IMPLICIT, but
	        // selection arrives here only through the insert command, since commandAction's SELECT
	        // branch ignores the modes this list does not set.
	        classList = new List(title + "Класс",List.IMPLICIT);
	        for(int i = 0; i < classNames.length; i++)
	            classList.append(classNames[i],null);

	        classList.addCommand(insertCommand);
	        classList.addCommand(backCommand);
	        classList.setCommandListener(this);
	
	        // mode is not changed, so a back command from this list is handled using the mode of
	        // the screen shown before it.
	        display.setCurrent(classList);
		}else display.setCurrent(canvas);
    }

    /**
     * Shows menu with specified id.
     * @param id - menu id.
     */
    public void showMenu(int id)
    {
        // Stored before the switch so commandAction knows which screen the next command came from,
        // even for ids with no case, such as 10 and 11.
        mode = id;
System.out.println(canvas.getCurrentBuffer().getCursorRow());
System.out.println(canvas.getCurrentBuffer().firstRow);
        switch(id)
        {
            // Show canvas.
            case -1: display.setCurrent(canvas);
                break;
            // The order of the seven entries must match the index switch in commandAction's mode 0
            // branch: 0 opens File, 1 Edit, 2 Navigation, 3 Templates, 4 Options, 5 Authors and 6
            // Exit.
            case 0: // Main Menu.
                menuList = new List("JCreator 2.5",List.IMPLICIT);
                menuList.append("Файл",null);
                menuList.append("Изменить",null);
                menuList.append("Навигация",null);
                menuList.append("Шаблон",null);
                menuList.append("Создать",null);
                menuList.append("Авторы",null);
                menuList.append("Выход",null);
                
                // The cancel command is offered only while a selection is in progress; its handler
                // clears the selection.
                if(canvas.getCurrentBuffer().selecting)
                	menuList.addCommand(cancelCommand);
                
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;

            case 1: // File options.
                menuList = new List("Файл",List.IMPLICIT);
                menuList.append("Открыть",null);
                menuList.append("Сохранить",null);
                menuList.append("Сохр. как",null);
                menuList.append("Нов. проект",null);
                menuList.append("Закрыть",null);
                // Fixed entries take indexes 0 to 4 and the separator takes 5, so open buffers
                // start at index 6. commandAction subtracts 6 to get the buffer index.
                menuList.append("----",null);
                for(int i = 0; i < canvas.getBufferCount(); i++)
                    menuList.append(canvas.getBuffer(i).title,null);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;

            // Entry order maps to commandAction's mode 2 switch: select, import, API class list,
            // copy, cut, paste, search, replace, edit line.
            case 2: // Edit options.
                menuList = new List("Изменить",List.IMPLICIT);
                menuList.append("Выбрать",null);
                menuList.append("Импорт пакета",null);
                menuList.append("Просм. api",null);
                menuList.append("Копия",null);
                menuList.append("Сдвиг",null);
                menuList.append("Вставить",null);
                menuList.append("Поиск",null);
                menuList.append("Заменить",null);
                menuList.append("Изм. строки",null);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
    			break;
				
            case 3: // Navigation.
                menuList = new List("Навигация",List.IMPLICIT);
                menuList.append("Топ",null);
                menuList.append("Хвост",null);
                menuList.append("Первая строка",null);
                menuList.append("Конец строки",null);
                menuList.append("Перейти к (n) линии",null);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;
			// Lists the template names in stored order, so a list index can be passed straight to
			// applyTemplate, setTemplate, getTemplateName and removeTemplate.
			case 4: // Template menu.
                menuList = new List("Шаблон",List.IMPLICIT);
				String[] templateNames = Settings.getTemplateNames();
				for(int i=0; i < templateNames.length;i++)
					menuList.append(templateNames[i], null);
				
				menuList.addCommand(addTemplateCommand);
				menuList.addCommand(editTemplateCommand);
				menuList.addCommand(deleteTemplateCommand);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;
            case 5: // Options menu.
                menuList = new List("Создать",List.IMPLICIT);
                menuList.append("Язык",null);
                menuList.append("Интерфейс",null);
                menuList.append("Редактор",null);
                menuList.addCommand(backCommand);
				menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;

            // Builds a new search field and direction group each time. The select handler reads
            // both and then sets the field to null.
            case 6: // Search menu.
                Form dialogForm = new Form("Поиск");
                searchField = new TextField("Строка поиска","",100,TextField.ANY);
                dialogForm.append(searchField);
                directionGroup = new ChoiceGroup("Директория",ChoiceGroup.EXCLUSIVE);
                directionGroup.append("Следующ.",null);
                directionGroup.append("Предедущ.",null);
                directionGroup.append("Начать от топ поиска",null);
                dialogForm.append(directionGroup);
                dialogForm.addCommand(selectCommand);
                dialogForm.addCommand(backCommand);
                dialogForm.setCommandListener(this);
                display.setCurrent(dialogForm);
                break;
			 // Same layout as search plus a replacement field. The replace handler starts at the
			 // cursor row itself instead of the next row.
			 case 7: // Replace menu.
                dialogForm = new Form("Заменить");
                searchField = new TextField("Строка поиска","",100,TextField.ANY);
				dialogForm.append(searchField);
				replaceField = new TextField("Замена строки", "",100,TextField.ANY);
				dialogForm.append(replaceField);
				directionGroup = new ChoiceGroup("Найти направл.",ChoiceGroup.EXCLUSIVE);
                directionGroup.append("Вниз",null);
                directionGroup.append("Вверх",null);
                directionGroup.append("Начать от топ поиска",null);
                dialogForm.append(directionGroup);
				dialogForm.addCommand(selectCommand);
                dialogForm.addCommand(backCommand);
                dialogForm.setCommandListener(this);
                display.setCurrent(dialogForm);
                break;

            // Opens the cursor row's text for free editing. The TextBox constructor throws if the
            // row is longer than the 5000-character limit.
            case 8: // Edit line menu.
                lineEditor = new TextBox("Изм. строки",canvas.getCurrentBuffer().lines.elementAt(canvas.getCurrentBuffer().getCursorRow()).toString(),5000,TextField.ANY);
                lineEditor.addCommand(selectCommand);
                lineEditor.addCommand(pasteCommand);
                lineEditor.addCommand(backCommand);
                lineEditor.setCommandListener(this);
                display.setCurrent(lineEditor);
                break;

			// The label shows the buffer's line count. The default "0" becomes row -1 after the
			// 1-based conversion, so accepting it unchanged only returns to the canvas.
			case 9: // Go to menu.
                dialogForm = new Form("Идти");
                searchField = new TextField("Введите номер строки " + new Integer(canvas.getCurrentBuffer().lines.size()).toString() + ")", "0", 10,
						TextField.NUMERIC);
				dialogForm.append(searchField);
                dialogForm.addCommand(selectCommand);
                dialogForm.addCommand(backCommand);
                dialogForm.setCommandListener(this);
                display.setCurrent(dialogForm);
                break;

            case 12: // Authors.
                Form aboutForm = new Form("Авторы");
                aboutForm.append("Разработка: \n"
                + "Acme Labs \n"
                + "JCreator 2.5 \n"
                + "acme.example \n"
                + "Русская локализация: \n"
                + "Northwind Crew \n"
                + "http://northwind.example \n"
                + "E-mail: info@northwind.example");
				aboutForm.addCommand(backCommand);
                aboutForm.setCommandListener(this);
                display.setCurrent(aboutForm);
				break;
             // Index order here maps to the language file names assigned in commandAction's mode
             // 13 branch; choosing any entry returns to the main menu.
             case 13: // Language.
                menuList = new List("Язык",List.IMPLICIT);
                menuList.append("Китайский",null);
                menuList.append("...",null);
                menuList.append("...",null);
                menuList.addCommand(backCommand);
                menuList.setCommandListener(this);
                display.setCurrent(menuList);
                break;
			// MULTIPLE group for the two boolean options, then exclusive groups for font face and
			// size.
			case 14:// Interface settings.
                dialogForm = new Form("Настр. интерфейса");
                displayGroup = new ChoiceGroup("Настр. интерфейса",
												ChoiceGroup.MULTIPLE);
                displayGroup.append("Показ строк",null);
                displayGroup.append("Сохр. посл. действие",null);
                
				// Index 0 of this group is tied to showLineNumbers and index 1 to reopenFiles. The save
				// handler reads them back by those same indexes.
				if(Settings.showLineNumbers)
					displayGroup.setSelectedIndex(0,true);
				if(Settings.reopenFiles)
					displayGroup.setSelectedIndex(1,true);
				
                dialogForm.append(displayGroup);
                fontGroup = new ChoiceGroup("Шрифт",ChoiceGroup.EXCLUSIVE);
                fontGroup.append("Система",null);
                fontGroup.append("Пропорция",null);
                fontGroup.append("Ширина",null);
                // The font group takes its value from fontFace and the size group from fontSize.
                // The save handler writes them back to the same fields, so the pairing has to stay
                // identical in both places.
                fontGroup.setSelectedIndex(Settings.fontFace,true);
                dialogForm.append(fontGroup);
				fontSizeGroup = new ChoiceGroup("Размер шрифт",ChoiceGroup.EXCLUSIVE);
                fontSizeGroup.append("Маленький",null);
                fontSizeGroup.append("Средний",null);
                fontSizeGroup.append("Большой",null);
                fontSizeGroup.setSelectedIndex(Settings.fontSize,true);
				dialogForm.append(fontSizeGroup);
                dialogForm.addCommand(saveCommand);
                dialogForm.addCommand(backCommand);
                dialogForm.setCommandListener(this);
				display.setCurrent(dialogForm);
			break;
			case 15:// Editor settings.  
                dialogForm = new Form("Редактор");
                // Index 0 means highlighting on and 1 off. The selected index is stored as
                // highlightMode without translation.
                highlightGroup = new ChoiceGroup("Код highlight",ChoiceGroup.EXCLUSIVE);
                highlightGroup.append("Использ.",null);
                highlightGroup.append("Не использ.",null);
                highlightGroup.setSelectedIndex(Settings.highlightMode,true);
                dialogForm.append(highlightGroup);
                templateField = new TextField("Нов. шаблон докум.",
	                Settings.currentTemplate,1000,TextField.ANY);
                dialogForm.append(templateField);
                startRowField = new TextField("Назад (n) символов",
					new Integer(Settings.templateStartRow).toString(),5,TextField.NUMERIC);
				dialogForm.append(startRowField);
				// Paste is offered so clipboard text can fill the template field; the paste
				// handler also writes into searchField if it still exists.
				dialogForm.addCommand(pasteCommand);
                dialogForm.addCommand(saveCommand);
                dialogForm.addCommand(backCommand);
                dialogForm.setCommandListener(this);
                display.setCurrent(dialogForm);
			break;
        }
    }
	
    /**
     * Handles menu commands.
     * @param command - user command.
     * @param source - source of command *Displayable.
    */
    public void commandAction(Command command, Displayable source)
    {
    	// IMPLICIT lists deliver SELECT_COMMAND when an entry is chosen. The branch taken depends
    	// only on mode, so it must match the list that showMenu built last.
    	if(command == List.SELECT_COMMAND)
    	{
    		if(mode == 0) // Main menu.
            {
                switch(menuList.getSelectedIndex())
                {
					case 0: showMenu(1); break;
                    case 1: showMenu(2); break;
                    case 2: showMenu(3); break;
					case 3: showMenu(4); break;
                    case 4: showMenu(5);
                        break;
                    case 5: showMenu(12);
                    	break;
                    case 6:
						// The list of open files is rebuilt while reopenFiles is on. The constructor
						// reopens that list while reopenFiles is on and lastFile is not empty.
						if(Settings.reopenFiles)
						{
							// Rebuilt from scratch so that closed buffers drop out of the stored
							// list.
							Settings.lastFile = "";
	                    	// The titles of all buffers except unsaved ones are joined with a
	                    	// newline after each one. Two titles a and b become "a\nb\n", and the
	                    	// final trim turns that into "a\nb". The empty check comes first so
	                    	// that substring never runs on an empty string.
	                    	for(int i=0;i < canvas.getBufferCount(); i++)
	                    		Settings.lastFile += (canvas.getBuffer(i).title.equals(EditorCanvas.NEW_TITLE) ? "" : canvas.getBuffer(i).title + "\n");
	                    	
	                    	if(!Settings.lastFile.equals(""))
	                    		Settings.lastFile = Settings.lastFile.substring(0,(Settings.lastFile.length()-1));
	                    	}
						
						// Writes settings out only on exit. The save command in the settings forms
						// changes the Settings fields in memory but makes none of these calls.
						Settings.saveLanguage();
                        Settings.saveOptions();
                        Settings.saveView();
                        // Control returns to the host's own screen; this menu is not shown again
                        // unless something else calls it.
                        display.setCurrent(MidletHost.show);
                    	break;
				}
            }
            else if(mode == 1) // File operations.
            {
                // Select the operation.
                switch(menuList.getSelectedIndex())
                {
                    case 0: // Open file.
                        // true asks the dialog for its open form, false for its save-as form, and
                        // a title string saves straight to that name.
                        fileDialog.show(true);
                        break;
                    // When the current buffer was never saved, control runs on into the save-as
                    // case on purpose and opens the file dialog in save-as form.
                    case 1: // Save file.
                    	// A buffer with a real title is saved under that title. A buffer still
                    	// named NEW_TITLE falls through to the save-as case.
                    	if(!canvas.getCurrentBuffer().title.equals(EditorCanvas.NEW_TITLE))
                        {
                            fileDialog.show(canvas.getCurrentBuffer().title);
                            break;
                        }
                    case 2: // Save as.
                        fileDialog.show(false);
                        break;
                    case 3: // Add new buffer.
                        canvas.addNewBuffer();
                        showMenu(-1);
                        break;
                    case 4: // Remove current buffer.
                        canvas.removeCurrentBuffer();
                        showMenu(-1);
                        break;
                }
                
                // Buffer entries begin after the separator at index 5. For example, index 7
                // selects buffer 1; the separator itself does nothing.
                if(menuList.getSelectedIndex() > 5)
                {
                	canvas.setCurrentIndex(menuList.getSelectedIndex()-6);
                    showMenu(-1);
                }
            }
            else if(mode == 2) // Edit operations.
            {
                // Select the operation.
                switch(menuList.getSelectedIndex())
                {
                    case 0: // Select text.
                        canvas.getCurrentBuffer().startSelection();
                        showMenu(-1);
                        break;
                    case 1: // Import packages.
                    	// The selection flag is cleared after the buffer reads the selection, so
                    	// the import works on the selected text before selecting ends.
                    	canvas.getCurrentBuffer().importSelectedClass();
                    	canvas.getCurrentBuffer().selecting = false;
                        showMenu(-1);
                        break;
                   	case 2: // Class names.
                   		// The selected lines become the class list; if none come back,
                   		// showClassList returns straight to the canvas.
                   		classNames = canvas.getCurrentBuffer().getSelectionLines();
                   		canvas.getCurrentBuffer().selecting = false;
						showClassList(canvas.getCurrentBuffer().selectedText);
                   		break;
					case 3: // Copy text.
                        clipboard = canvas.getCurrentBuffer().getSelection();
                        canvas.getCurrentBuffer().selecting = false;
                        showMenu(-1);
                        break;
                    case 4: // Cut text.
                    	// Cut only takes text while selecting. With no selection, the clipboard is
                    	// emptied and backspace is not called.
                    	EditorBuffer buffer = canvas.getCurrentBuffer();
                    	String sel = "";
                        if(buffer.selecting)
                        {
                            sel = buffer.getSelection();
                            // backspace runs while the selection is still active, after the
                            // selected text has been copied into sel.
                            buffer.backspace();
                        }
                        clipboard = sel;
                        showMenu(-1);
                        break;
                    case 5: // Paste text.
                        canvas.getCurrentBuffer().insertText(clipboard);
                        showMenu(-1);
                        break;
                    case 6: // Search.
                        showMenu(6);
                        break;
                    case 7: // Replace.
						showMenu(7);
						break;
					case 8:
						showMenu(8);
				}
			}
			else if(mode == 3) // Navigation.
			{
				switch(menuList.getSelectedIndex())
				{
					case 0: // Beginning of the file.
						// setCursor takes the column first and the row second, as every call in
						// this class shows.
						canvas.getCurrentBuffer().setCursor(0,0);
						showMenu(-1);
						break;
					case 1: // File end.
						// Goto last line.
						canvas.getCurrentBuffer().setCursor(canvas.getCurrentBuffer().lines.elementAt(canvas.getCurrentBuffer().lines.size()-1).toString().length(),canvas.getCurrentBuffer().lines.size()-1);
						showMenu(-1);
						break;
					case 2: // Go to line beginning.
						canvas.getCurrentBuffer().setCursor(0,canvas.getCurrentBuffer().getCursorRow());
						showMenu(-1);
						break;
					case 3: // Go to line end.
						// The column is the length of the cursor row, which puts the cursor just
						// past its last character.
						canvas.getCurrentBuffer().setCursor(canvas.getCurrentBuffer().lines.elementAt(
							canvas.getCurrentBuffer().getCursorRow()).toString().length(),
							canvas.getCurrentBuffer().getCursorRow()
						);
						showMenu(-1);
						break;
					case 4: // Go to the line.
						showMenu(9);
						break;
				}
			}
			else if(mode == 4) // Template menu.
            {
                // getSelectedIndex returns -1 when the template list is empty, so nothing is
                // applied then.
                if(menuList.getSelectedIndex() > -1)
                {
                	Settings.applyTemplate(menuList.getSelectedIndex(), canvas.getCurrentBuffer());
					showMenu(-1);
                }
			}
			else if(mode == 5) // Options menu.
			{
				switch(menuList.getSelectedIndex())
                {
                    case 0: showMenu(13); break;
                    case 1: showMenu(14); break;
					case 2: showMenu(15); break;
				}
			}
			else if(mode == 13) // Language.
			{
				switch(menuList.getSelectedIndex())
                {
                    // Only the file name is set here; it is written out by saveLanguage on exit.
                    case 0: Settings.language = "english.lang"; break;
                    case 1: Settings.language = "russian.lang"; break;
                    case 2: Settings.language = "ukrainian.lang"; break;
				}
				
				showMenu(0);
			}
    	}else if(command == pasteCommand)
        {
        	// Paste goes into the line editor at its caret when that is the screen, and otherwise
        	// into every dialog field that still exists. If setString rejects the text,
        	// for example because it is too long or does not fit the field's constraint, a
        	// 2-second alert explains why.
        	if(source == lineEditor)
        		lineEditor.insert(clipboard, lineEditor.getCaretPosition());
        	else if(searchField != null)
        	{
        		try
        		{
	        		// setString throws IllegalArgumentException when the text exceeds the field's
	        		// size or breaks its constraint, such as letters in a numeric field.
	        		searchField.setString(clipboard);
    			}catch(Exception exc)
				{
					Alert warning = new Alert("Вставить провал");
					warning.setString("Причина:" + exc.getMessage());
					warning.setTimeout(2000);
					// The alert replaces the current screen and, after its 2000 ms timeout, the
					// display goes back to the screen that was current before it.
					display.setCurrent(warning);
				}
    		}
    		
    		// Runs after the search-field paste, so one paste can fill both fields when both
    		// exist.
    		if(templateField != null && source != lineEditor)
        	{
        		try
        		{
	        		templateField.setString(clipboard);
    			}catch(Exception exc)
				{
					Alert warning = new Alert("Вставить провал");
					warning.setString("Причина:" + exc.getMessage());
					warning.setTimeout(2000);
					display.setCurrent(warning);
				}
    		}
    	}else if(command == insertCommand) // Insert selected class name.
        {
        	System.out.println(classNames[classList.getSelectedIndex()]);
            // Drops everything up to and including the first space, so "public String" becomes
            // "String" and ".String" is inserted at the cursor.
            String top = classNames[classList.getSelectedIndex()];
            if(top.indexOf(" ") != -1)
                top = top.substring(top.indexOf(" ") + 1);
                
            canvas.getCurrentBuffer().insertText("." + top);
            showMenu(-1);
        }else if(command == backCommand)
        {
            // Each screen returns to its parent menu: submenus to the main menu, search, replace
            // and line edit to the Edit menu, go-to to Navigation, template forms to the template
            // list, and settings screens to Options.
            switch(mode)
            {
                // From the main menu, back returns to the canvas.
                case 0: showMenu(-1); System.out.println(canvas.getCurrentBuffer().getCursorRow()); System.gc(); break;
    			case 1:showMenu(0);
                    break;
                case 2:showMenu(0);
                	break;
                case 3:showMenu(0);
                	break;
                case 4:
                case 5: showMenu(0); break;
                case 6: // Search cancelled.
                case 7: // Search cancelled.
					case 8:
						// Clearing these fields stops a later paste from writing into a closed
						// dialog, since the paste handler checks searchField for null.
						searchField = null;
						replaceField = null;
						lineEditor = null;
                    showMenu(2);
                    break;
                case 9: showMenu(3); break;

                case 10:
                // The template forms reuse searchField and replaceField, so those fields are
                // cleared before the template list is shown again.
                case 11: searchField = null;replaceField = null;
					showMenu(4);break;
                
                case 12: showMenu(0); break;
                case 13: case 14: case 15: showMenu(5); break;
            }
        }else if(command == cancelCommand)
        {
        	if(canvas.getCurrentBuffer().selecting)
        		canvas.getCurrentBuffer().selecting = false;
        	
        	// The canvas is shown first, then the cursor moves to column 0 of its current row.
        	showMenu(-1);
        	canvas.getCurrentBuffer().setCursor(0, canvas.getCurrentBuffer().getCursorRow());
        } else if(command == selectCommand)
        {
        	switch(mode)
        	{
        		case 10: // Добавить шаблон.
        			// The name comes from searchField and the numeric value from replaceField.
        			// saveTemplates stores the list and the template menu is rebuilt so the new
        			// entry shows.
        			Settings.addTemplate(searchField.getString(), replaceField.getString());
        			Settings.saveTemplates();
					showMenu(4);
				break;
        		case 11:
					// menuList still holds the template list, because the edit form was built
					// without replacing it.
					if(menuList.getSelectedIndex() > -1)
        				Settings.setTemplate(menuList.getSelectedIndex(), searchField.getString(), replaceField.getString());
						Settings.saveTemplates();
						showMenu(4);
				break;
				case 9:
				// The user types a 1-based line number and it is turned into a 0-based row, so 1
				// becomes row 0. Any row outside the buffer, or no number at all, is ignored and the
				// view just returns to the canvas.
				int number = -1;
				try
				{
					// NUMERIC fields may still be empty, which makes parseInt throw; number then
					// stays -1 and the jump is skipped.
					number = Integer.parseInt(searchField.getString())-1;
				}catch(NumberFormatException exc){}
				// If number >= 0 and number < canvas.size then just
				// jump to the required line.
				if(number >= 0 && number < canvas.getCurrentBuffer().lines.size())
				{
					canvas.getCurrentBuffer().setCursor(0,number);
				}
				showMenu(-1);
				break;
				
        		case 6: // Process find event.
                    // Display message.
                    Form searchForm = new Form("Поиск");
                    // This form is shown only while the loop runs, because showMenu(-1) replaces
                    // it afterwards.
                    searchForm.append("Вывод");
                    display.setCurrent(searchForm);
					int startRow = 0;
					
                    // Check cursor position from the direction group. The search goes on from the
                    // row after (or before) the cursor row, so repeating it finds the next match.
                    if(directionGroup.getSelectedIndex() != 2)
                        startRow = canvas.getCurrentBuffer().getCursorRow() + (directionGroup.getSelectedIndex() == 1 ? -1 : 1);
					
					// Walks one row at a time in the chosen direction and stops at the first row
					// containing the text, ignoring case. With the cursor on row 4, "next" checks
					// rows 5, 6 and onward, "previous" checks rows 3 down to 0, and "from top"
					// starts at row 0. An empty search string matches the start row.
					for(int i = startRow; i >= 0 && i < canvas.getCurrentBuffer().lines.size();)
					{
						if(canvas.getCurrentBuffer().lines.elementAt(i).toString().toLowerCase().indexOf(searchField.getString().toLowerCase()) > -1)
						{
							canvas.getCurrentBuffer().setCursor(0,i);
							break;
						}
						if(directionGroup.getSelectedIndex() != 1) i++;else i--;
                    }
					
                    showMenu(-1);
                    break;
				
				case 7:
					// Display message.
					searchForm = new Form("Заменить");
					searchForm.append("Является заменой");
					display.setCurrent(searchForm);
					// Unlike search, replace includes the cursor row itself. From row 4 going up
					// it changes rows 4 down to 0, and it replaces in every matching row, not just
					// the first.
					startRow = 0;
					
					// Check cursor position from the direction group.
					if(directionGroup.getSelectedIndex() != 2)
						startRow = canvas.getCurrentBuffer().getCursorRow();
					
					for(int i = startRow; i >= 0 && i < canvas.getCurrentBuffer().lines.size();)
					{
						// The match test ignores case, while the actual replacement is done by
						// StringUtil.replaceAll with the strings exactly as typed.
						if(canvas.getCurrentBuffer().lines.elementAt(i).toString().toLowerCase().indexOf(searchField.getString().toLowerCase()) > -1)
						{
							canvas.getCurrentBuffer().lines.setElementAt(
								StringUtil.replaceAll(
									canvas.getCurrentBuffer().lines.elementAt(i).toString(),
									searchField.getString(),
									replaceField.getString()
								), i
							);
						}
						if(directionGroup.getSelectedIndex() == 1) i--;else i++;
					}
					showMenu(-1);
				break;

				case 8: // Edit line.
				// The row is emptied and the cursor set to its start so that insertText rebuilds
				// the row from the edited text through the buffer's normal insert path.
				canvas.getCurrentBuffer().lines.setElementAt("", canvas.getCurrentBuffer().getCursorRow());
				canvas.getCurrentBuffer().setCursor(0, canvas.getCurrentBuffer().getCursorRow());
				canvas.getCurrentBuffer().insertText(lineEditor.getString());
				showMenu(-1);
				break;
        	}
			
			// Runs after every select case, so each dialog must read its fields before this point.
			replaceField = searchField = null;
        }else if(command == saveCommand)
        {
        	switch(mode)
        	{
				case 14:// Interface settings.
                    // Read back by the same indexes set in showMenu: 0 is line numbers and 1 is
                    // reopening files.
                    Settings.showLineNumbers = displayGroup.isSelected(0);
					Settings.reopenFiles = displayGroup.isSelected(1);
                    Settings.fontFace = fontGroup.getSelectedIndex();
					Settings.fontSize = fontSizeGroup.getSelectedIndex();

				break;
				case 15:// Editor settings.
                        Settings.highlightMode = highlightGroup.getSelectedIndex();
						Settings.currentTemplate = templateField.getString();
						// The field only accepts digits; left empty, it keeps the old value.
						try
						{
							// A blank or unparsable value keeps the previous templateStartRow.
							Settings.templateStartRow = Integer.parseInt(startRowField.getString());
						}catch(NumberFormatException exc){}
					break;
			}
			// Both settings forms return to the Options menu after saving.
			showMenu(5);
			
        }
		else if(command == addTemplateCommand || command == editTemplateCommand)
		{
			// Add uses mode 10 and edit uses mode 11; the select and back handlers branch on these
			// two values.
			mode = 10 + (command != addTemplateCommand ? 1:0);
			Form dialogForm = new Form(command != addTemplateCommand ? "Изм. шаблон" : "Нов. шаблон");
			try
			{
				// For edit, the selected template's name and value are loaded into the fields. The
				// value field is NUMERIC with 5 characters, so setString rules apply to the stored
				// value.
				searchField = new TextField("Содерж. шаблона",command != addTemplateCommand ? Settings.getTemplateName(menuList.getSelectedIndex()) : "",100,TextField.ANY);
				replaceField = new TextField("Курсор влево n символов", command != addTemplateCommand ? Settings.getTemplateValue(menuList.getSelectedIndex()) : "0",5,TextField.NUMERIC);
				dialogForm.append(searchField);
				dialogForm.append(replaceField);
				dialogForm.addCommand(selectCommand);
			}catch(Exception exc){ dialogForm.append("Шаблон пуст"); }
			dialogForm.addCommand(pasteCommand);
			dialogForm.addCommand(backCommand);
			dialogForm.setCommandListener(this);
			display.setCurrent(dialogForm);
		}else if(command == deleteTemplateCommand)
		{
			// With no selection, the list stays as it is and nothing is saved.
			if(menuList.getSelectedIndex() > -1)
			{
				Settings.removeTemplate(menuList.getSelectedIndex());
			
				Settings.saveTemplates();
				showMenu(4);
			}
		}
    }
}
