/*
 * Shows a byte buffer as a two-panel grid, with hex digits on the left and text on the right, and
 * lets the user overwrite, delete, search and save bytes. setData expands the input into hexData,
 * which holds two hex-digit glyph indices per byte, and into glyphData, which holds one text glyph
 * per byte. paint draws both through glyphImages, and packHexBytes folds the digit pairs back into
 * raw bytes for saving. Key presses, menu actions and the text box all drive one shared cursor.
 * The cursor is kept as a digit slot (cursorSlot) plus column, row and pixel position, and every
 * mover must update these together.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;


public final class HexEditor extends BufferedScreen implements CommandListener {

	// <editor-fold defaultstate="collapsed" desc=" Поля и т.п. ">
	private KeyHandler parentScreen;
	private Command confirmCommand = new Command("Подтвердить",
																Command.OK, 1);
	private TextBox inputBox = new TextBox("Ввод", "", 1024*4,
														TextField.ANY);


	/**
	 * Byte i lives at slots 2i (high digit) and 2i+1 (low digit); only the first dataSize*2 slots
	 * hold data.
	 */
	private byte[] hexData;
	/**
	 * Printable codes 32..126 map to the code minus 32; every other byte maps to glyph 14.
	 */
	private byte[] glyphData;
	/**
	 * Search query as hex-digit glyph indices, at most 50 entries, of which queryLength are
	 * used.
	 */
	private byte[] queryData;

	/**
	 * Slot k holds atlas cell k-1 for k in 1..94; slots 0 and 95 are both cut at x 38, and 95 is
	 * half width and drawn after each byte's digits.
	 */
	private Image[] glyphImages;

	private int bytesPerRow;
	private int visibleRows;
	private int shownRows;
	/**
	 * Number of 8-byte rows needed for dataSize; shownRows is the smaller of this and visibleRows.
	 */
	private int totalRows;
	private int rowHeight;

	/** Индексы глифов для hex-цифр 0-9, A-F. */
	private byte[] hexLookup = new byte[]{16, 17, 18, 19, 20, 21, 22,
														23, 24, 25, 65, 66,
														67, 68, 69, 70};

	/**
	 * Count of bytes held; hexData uses twice as many slots.
	 */
	private int dataSize;
	private int splitX;

	private String fileName;
	private boolean saveToRms;

	private boolean menuVisible;
	private boolean editMode;
	private boolean queryMode;
	private boolean useNumberOverlay;
	private boolean hexInputMode;

	private PopupMenu menu;

	/**
	 * Digit column within the row, 1..16; odd columns are high digits, even columns low digits.
	 */
	private int cursorCol;
	/**
	 * Counted from topVisibleRow, not from the start of the data.
	 */
	private int cursorRow;
	/**
	 * The movement code steps this by a literal 16 per row (2 digits times bytesPerRow) and the
	 * pixel position by 14 (rowHeight), so those literals must follow any change to either field.
	 */
	private int cursorSlot;
	/**
	 * Kept one pixel left of the covered digit: x 5 for column 1, 11 for column 2, then 9 more to
	 * the next byte's high digit.
	 */
	private int cursorX;
	private int cursorY;
	private int topVisibleRow;
	private int cursorWidth;
	private int queryLength;

	//</editor-fold>

	private void releaseData() {
		// Called only right before MessageCanvas.listener switches to the parent, since paint would
		// dereference the nulled arrays.
		hexData = null;
		glyphData = null;
		queryData = null;
		glyphImages = null;
		fileName = null;
		menu = null;
	}

	public HexEditor(String filePath, KeyHandler parent, boolean useRms) {

		//<editor-fold defaultstate="collapsed" desc=" Init ">
		inputBox.setCommandListener(this);
		inputBox.addCommand(confirmCommand);
		inputBox.addCommand(new Command("Назад", Command.ITEM, 1));

		parentScreen = parent;
		saveToRms = useRms;
		rowHeight = 14;
		cursorWidth = 6;

		fileName = filePath;

		menu = new PopupMenu();
		menu.items = new String[]{
			//</editor-fold>

			"Найти характер",
			"Смотр байт",
			"Найти далее",
			"",
			"",
			"Перейти в концу",
			"Перейти в начало",
			"Вычислить",
			(saveToRms ? "Сохранить RMS" : "Сохранить файл")
		};

		// Menu width comes from a sample item label plus 2 px.
		menu.width = font.stringWidth("8. Найти далее") + 2;

		menu.itemCount = menu.items.length;
		menu.selected = 0;
		menuVisible = false;
		// Leaves two row heights outside the grid; a 320 px screen gives 320 / 14 - 2 = 20 rows.
		visibleRows = height / rowHeight - 2;
		bytesPerRow = 8;

		queryData = new byte[50];

		// Left panel holds row numbers and hex digits, right panel the text column; a width of 240
		// gives 240 * 3 / 4 - 10 = 170.
		splitX = HexEditor.width * 3 / 4 - 10;

		Image tiles;

		glyphImages = new Image[96];

		try {
			final int glyphCellWidth = 6;
			final int glyphCellHeight = 14;
			final int glyphCellCount = 94;
			final int glyphAtlasWidth = glyphCellWidth * glyphCellCount;
			// Forces full alpha so recoloured pixels are opaque.
			final int requestedColor = PagedListScreen.colorText | 0xFF000000;

			tiles = Image.createImage("/chen/h");
			int[] pixels = new int[glyphAtlasWidth * glyphCellHeight];
			tiles.getRGB(pixels, 0, glyphAtlasWidth, 0, 0,
							 glyphAtlasWidth, glyphCellHeight);

			// белые пиксели становятся прозрачными, остальные - цветом текста
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = (pixels[i] == 0xFFFFFFFF ? pixels[i] & 0x00FFFFFF
										   : requestedColor);
			}


			// The true flag makes createRGBImage honour the alpha values written above.
			Image glyphAtlas = Image.createRGBImage(pixels, glyphAtlasWidth,
															  glyphCellHeight,
															  true);

			for (int i = 0; i < glyphCellCount; i++) {
				// Cells shift by one slot, so glyph index k draws cell k-1.
				glyphImages[i + 1] = Image.createImage(glyphAtlas,
																   i * glyphCellWidth,
																   0, glyphCellWidth,
																   glyphCellHeight,
																   Sprite.
																   TRANS_NONE);
			}

			glyphImages[95] = Image.createImage(glyphAtlas, 38,
															0, glyphCellWidth / 2,
															glyphCellHeight,
															Sprite.
															TRANS_NONE);
			glyphImages[0] = Image.createImage(glyphAtlas, 38,
															0, glyphCellWidth,
															glyphCellHeight,
															Sprite.
															TRANS_NONE);

		} catch (Throwable e) {
			// On failure the message is shown and the unfilled slots stay null, so drawing them
			// later throws.
			chen.MidletHost.show.showMessage("Ошибка", e.toString());
		}

		// Puts the cursor over the first hex digit, which is drawn at x 6.
		cursorX = 5;
		cursorY = 1;

		cursorRow = 0;
		cursorCol = 1;
		topVisibleRow = 0;
		hexInputMode = true;
		queryLength = 0;
		editMode = true;

		chen.MidletHost.show.repaint();
	}

	/**
	 * Undoes hexLookup: indices below 30 are digits (minus 16 gives 0..9), the rest letters (minus
	 * 55 gives 10..15); the pair 17, 66 gives (1 << 4) | 11 = 0x1B.
	 */
	private byte[] packHexBytes() {
		byte[] flatBytes = new byte[dataSize];
		int outIndex = 0;
		int index = 0;

		// Each pass consumes two slots, so it stops after dataSize bytes; index is incremented
		// inside the expression, hence the reads at index - 1.
		while (index < (dataSize << 1)) {
			flatBytes[outIndex++] =
			(byte) (((hexData[index++] < 30 ? hexData[index - 1] - 16 : hexData[index - 1] - 55) << 4) |
			(hexData[index++] < 30 ? hexData[index - 1] - 16 : hexData[index - 1] - 55));
		}
		return flatBytes;
	}

	/** Формирует из массива байтов массив 1:2, где каждый байт
	 * представлен 2 байтами - индексами глифов его hex-цифр. */
	public final void setData(byte[] data, int offset, int length) {
		if (data == null) {
			data = new byte[1];
			offset = 0;
			length = 1;
		}

		// A non-positive length means the rest of the array from offset.
		if (length < 1) {
			length = data.length - offset;
		}
		if (length > MemorySettings.readBufferSize) {
			length = MemorySettings.readBufferSize;
		}

		int counter = 0;

		dataSize = length;
		glyphData = null;
		hexData = null;

		// The 3096 spare entries let typing past the end grow dataSize in overwriteDigit and
		// commandAction without reallocating.
		hexData = new byte[2 * (length + 3096)];
		glyphData = new byte[length + 3096];


		for (int i = offset; i < offset + length; i++) {
			// counter equals 2*(i - offset) here, so counter / 2 is i - offset.
			glyphData[counter / 2] = (byte) (data[i] > 31 &&
														data[i] < 127 ? data[i] -
														32 : 14);
			hexData[counter++] = hexLookup[(data[i] >> 4) & 0x0F];
			hexData[counter++] = hexLookup[data[i] & 0x0F];
		}
		countRows();

		chen.MidletHost.show.repaint();
	}

	private void countRows() {
		// Rounds up: 20 bytes at 8 per row give 2 + 1 = 3 rows.
		totalRows = dataSize / bytesPerRow + (dataSize % bytesPerRow == 0 ? 0 : 1);
		shownRows = Math.min(totalRows, visibleRows);
	}

	/** Отрисовка кадра. */
	public final void paint() {

		//<editor-fold defaultstate="collapsed" desc=" Отрисовка рамок, курсоров..">

		HexEditor.graphics.setColor(PagedListScreen.colorBackground);
		HexEditor.graphics.fillRect(0, 0, HexEditor.width, height);

		HexEditor.graphics.setColor(PagedListScreen.colorHeader);

		HexEditor.graphics.drawRect(0, 0, splitX, height - 1);
		HexEditor.graphics.drawRect(splitX, 0, HexEditor.width - splitX - 1,
									height - 1);

		HexEditor.graphics.setColor(PagedListScreen.colorCursor);
		if (hexInputMode) {
			HexEditor.graphics.fillRect(cursorX, cursorY, cursorWidth, rowHeight);
		} else {
			// Each byte spans two columns, so cursorCol * 3 moves 6 px per byte; column 3 lands at
			// splitX + 7.
			HexEditor.graphics.fillRect(splitX - 2 + cursorCol * 3, cursorY, cursorWidth, rowHeight);
		}
		HexEditor.graphics.setColor(PagedListScreen.colorText);
		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc=" Отрисовка байтов ">
		for (int row = topVisibleRow;
				  row < shownRows + topVisibleRow;
				  row++) {

			// Digits are drawn as their ASCII code minus 32, right-aligned at splitX - 2 and
			// placed from the last digit leftwards, 6 px apart.
			byte[] textToDraw = Integer.toString(row).getBytes();

			for (int j = textToDraw.length - 1; j >= 0; j--) {
				HexEditor.graphics.drawImage(glyphImages[textToDraw[j] -
														32], splitX - 2 -
														((textToDraw.length - 1) -
														 j) * 6,
															(row -
															topVisibleRow) *
															rowHeight,
																Graphics.RIGHT |
																Graphics.TOP);
			}

			int digitX = 0;
			int byteInRow = 0;

			// byteInRow counts bytes within the row; the second test stops the last row at
			// dataSize.
			while (byteInRow < bytesPerRow &&
					 byteInRow + (row) * bytesPerRow < dataSize) {

				digitX += 6;
				// + binds tighter than <<, so this reads slot (row * bytesPerRow + byteInRow) *
				// 2, the high digit.
				HexEditor.graphics.drawImage(glyphImages[hexData[(row) * bytesPerRow + byteInRow << 1]],
																 digitX,
																 (row -
																topVisibleRow) *
																rowHeight,
																 Graphics.LEFT |
																 Graphics.TOP);
				digitX += 6;
				HexEditor.graphics.drawImage(glyphImages[hexData[((row) * bytesPerRow + byteInRow << 1) + 1]],
																 digitX,
																 (row -
																topVisibleRow) *
																rowHeight,
																 Graphics.LEFT |
																 Graphics.TOP);

				// Each byte takes 15 px: 6 per digit plus 3 of spacing, with the separator drawn
				// just right of the low digit.
				digitX += 3;
				HexEditor.graphics.drawImage(glyphImages[95],
																 3 +
																 digitX, (row -
																 topVisibleRow) *
																rowHeight,
																 Graphics.LEFT |
																 Graphics.TOP);

				HexEditor.graphics.drawImage(glyphImages[glyphData[(row) * bytesPerRow + byteInRow]],
																 splitX + 3 +
																 byteInRow * 6,
																 (row -
																 topVisibleRow) *
																rowHeight,
																 Graphics.LEFT |
																 Graphics.TOP);
				byteInRow++;
			}
		}
		//</editor-fold>

		HexEditor.graphics.setColor(PagedListScreen.colorHeader);
		// Rules are drawn under every grid row, including rows beyond shownRows.
		for (int i = 1; i <= visibleRows; i++) {
			HexEditor.graphics.drawLine(0, i * rowHeight, HexEditor.width, i * rowHeight);

		}

		if (editMode || queryMode) {
			HexEditor.graphics.setColor(PagedListScreen.colorText);
			HexEditor.graphics.drawString(useNumberOverlay
												  ? "#-фигура"
												  : "#-письмо",
												  HexEditor.width / 2,
												  height - 3,
												  Graphics.HCENTER |
												  Graphics.BOTTOM);
		}

		//<editor-fold defaultstate="collapsed" desc=" Отрисовка меню-кнопок ">
		HexEditor.graphics.drawString("Назад", HexEditor.width,
												  height,
												  Graphics.RIGHT |
												  Graphics.BOTTOM);

		HexEditor.graphics.drawString("Меню", 0, height,
													 Graphics.LEFT |
													 Graphics.BOTTOM);
		//</editor-fold>

		if (menuVisible) {
			// The two toggle labels are rebuilt on every paint to show the current state.
			menu.items[3] =
			"Изменить" + (editMode ? "Да" : "Нет");
			menu.items[4] =
			"Изменить" + (hexInputMode ? "Характер" : "байт");

			menu.paint(HexEditor.graphics);
		}

		if (queryMode) {

			// The clip limits the white fill to the query box in mid-screen.
			HexEditor.graphics.setClip(4, height / 2,
												  HexEditor.width - 8, 18);
			HexEditor.graphics.setColor(0x00FFFFFF);
			HexEditor.graphics.fillRect(0, 0, HexEditor.width, height);
			HexEditor.graphics.setColor(PagedListScreen.colorHeader);
			HexEditor.graphics.drawRect(4, height / 2,
													   HexEditor.width - 8,
													   18);
			int strWidth = 0;

			for (int i = 0; i < queryLength; i++) {
				// strWidth is advanced first and the width subtracted back, so each glyph lands at
				// 5 plus the width of the glyphs before it.
				HexEditor.graphics.drawImage(glyphImages[queryData[i]],
																 5 +
																 (strWidth +=
																  glyphImages[queryData[i]].getWidth()) -
																  glyphImages[queryData[i]].getWidth(),
																  height /
																  2 + 2,
													   Graphics.TOP |
													   Graphics.LEFT);
			}
		}
	}

	// <editor-fold defaultstate="collapsed" desc=" Обработчики событий ">
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	/** virtual */
	public final void keyPressed(int keyCode) {
		// 42 and 35 are the MIDP star and pound key codes, and 48..57 are the digits 0..9.
		switch (keyCode) {
			// Runs the menu item if the menu is open; otherwise ends the query and searches from
			// slot 0; otherwise writes the packed bytes to fileName plus ".db".
			case -5:
				if (menuVisible) {
					runMenuAction();
					break;
				}
				if (queryMode) {
					queryMode = false;
					findBytes(queryData, 0, queryLength, 0);
					break;
				}
				FileIo.writeFile(fileName + ".db", packHexBytes(), 0, 0);
				break;
			// Ends a pending query with a search from the start; otherwise toggles the menu.
			case -6:
				if (queryMode) {
					queryMode = false;
					findBytes(queryData, 0, queryLength, 0);
					break;
				}
				menuVisible = !menuVisible;

				break;
			// Returns to parentScreen only when neither the menu nor a query is open; otherwise
			// closes only the one on top.
			case -7:
				if (!menuVisible && !queryMode) {
					releaseData();
					MessageCanvas.listener = parentScreen;
					break;
				}
				if (menuVisible) {
					menuVisible = false;
					break;
				}
				queryMode = false;
				break;


			case -8:
				// In a query this drops the last glyph, and one more if that glyph was '_'.
				if (queryMode && queryLength > 0) {
					queryLength--;
					if (queryData[queryLength] == '_') {
						queryLength--;
					}
					break;
				} else {
					if (editMode && (cursorSlot > 0 && cursorSlot < (dataSize << 1))) {
						byte[] newArray;
						newArray = new byte[hexData.length - 2];
						// On a high digit (even slot) this removes the previous byte, on a low
						// digit the byte under the cursor: slot 6 gives offset 4 (byte 2), slot 7
						// gives offset 6 (byte 3); cursorSlot > 0 keeps offset non-negative.
						int offset = (cursorSlot) - ((cursorSlot) % 2 == 0
													? 2
													: 1);
						System.arraycopy(hexData, 0,
												   newArray, 0,
												   offset);
						System.arraycopy(hexData, offset + 2,
												   newArray, offset,
												   hexData.length - offset - 2);
						hexData = newArray;

						dataSize--;
						countRows();

						newArray = new byte[glyphData.length - 1];

						// Same byte index as offset / 2: slot 6 gives 2, slot 7 gives 3.
						int byteIndex = (((cursorSlot) / 2) - 1);
						byteIndex +=
						(cursorSlot) % 2;

						System.arraycopy(glyphData, 0,
												   newArray, 0,
												   byteIndex);
						System.arraycopy(glyphData, byteIndex + 1,
												   newArray, byteIndex,
												   glyphData.length -
												   byteIndex - 1);
						glyphData = newArray;

						// Two steps back move the cursor one whole byte.
						moveCursorBack();
						moveCursorBack();
						break;

					}
				}

				break;
			case -1:
				if (menuVisible) {
					menu.moveUp();
					break;
				}
				// A row up is 16 slots and 14 px; on the top row the view scrolls instead and the
				// pixel position stays.
				if (cursorRow > 0) {
					cursorY -= 14;
					cursorRow--;
					cursorSlot -= 16;
				} else {
					if (topVisibleRow > 0) {
						topVisibleRow--;
						cursorSlot -= 16;
					}
				}
				break;

			case -2:
				if (menuVisible) {
					menu.moveDown();
					break;
				}
				// The cursor goes no further down than the slot just past the end.
				if (cursorSlot + 16 > dataSize << 1) {
					break;
				}
				if (cursorRow < visibleRows - 1) {
					cursorY += 14;
					cursorRow++;
					cursorSlot += 16;
					break;
				} else {
					if (topVisibleRow < totalRows - visibleRows + 2) {
						topVisibleRow++;
						cursorSlot += 16;
					}
				}
				break;
			case -3:
				// Outside hex mode the cursor moves by whole bytes, two slots at a time.
				moveCursorBack();
				if (!hexInputMode) {
					moveCursorBack();
				}
				break;
			case -4:
				moveCursorForward();
				if (!hexInputMode) {
					moveCursorForward();
				}
				break;
			case Canvas.KEY_STAR:
				// Pages up by visibleRows; near the top it scrolls to the first row.
				if (topVisibleRow >= visibleRows) {
					topVisibleRow -= visibleRows;
					cursorSlot -= 16 * visibleRows;
				} else {
					cursorSlot -= 16 * topVisibleRow;
					topVisibleRow = 0;

				}
				break;
			case Canvas.KEY_POUND:
				// Pages down when neither editing nor querying; otherwise toggles the digit-key
				// mapping named by the bottom label.
				if (!editMode && !queryMode) {
					// Refused, like the down key, where the cursor would pass the slot after the end.
					if (topVisibleRow + visibleRows < totalRows &&
						 cursorSlot + 16 * visibleRows <= dataSize << 1) {
						topVisibleRow += visibleRows;
						cursorSlot += 16 * (visibleRows);
					}
					break;
				}

				useNumberOverlay = !useNumberOverlay;
				break;
			case Canvas.KEY_NUM3:
				// Key 3 repeats the search from the next byte, then falls through into the digit
				// handling below.
				if (!editMode && !queryMode) {
					findBytes(queryData, 0, queryLength, cursorSlot + 2);
				}
			case Canvas.KEY_NUM9:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM0:
				if (menuVisible) {
					// Keys 1..9 pick items 0..8 directly; 0 is ignored.
					if (keyCode - Canvas.KEY_NUM1 < menu.items.length && keyCode > Canvas.KEY_NUM0) {
						menu.selected = keyCode - Canvas.KEY_NUM1;
						runMenuAction();
					}
					break;
				}

				if (queryMode && queryLength < 23) {

					// With the overlay each key gives its digit glyph (50 gives 18); without it
					// keys 1..6 add 16, so they give 65..70, the hexLookup entries for 10..15,
					// while 0 and 7..9 keep their digits.
					if (useNumberOverlay) {
						appendQueryGlyph(keyCode - 32);
					} else {
						if (keyCode < Canvas.KEY_NUM7 && keyCode > Canvas.KEY_NUM0) {
							appendQueryGlyph(keyCode + 16);
						} else {
							appendQueryGlyph(keyCode - 32);
						}
					}
					break;
				}
				if (editMode) {
					if (hexInputMode) {

						if (useNumberOverlay) {
							overwriteDigit(keyCode - 32);
						} else {
							if (keyCode < Canvas.KEY_NUM7 && keyCode > Canvas.KEY_NUM0) {
								overwriteDigit(keyCode + 16);
							} else {
								overwriteDigit(keyCode - 32);
							}
						}
					} else {
						// Outside hex mode digits open the text box, whose confirm writes typed
						// text over bytes at the cursor.
						chen.MidletHost.display.setCurrent(inputBox);
					}
				}
				break;
		}

		chen.MidletHost.show.repaint();

	}
	// </editor-fold>

	private void appendQueryGlyph(int value) {
		queryData[queryLength++] = (byte) (value);
	}

	private void overwriteDigit(int digitGlyph) {
		try {

			// Stores the digit, then re-decodes the whole pair to refresh that byte's text glyph. A
			// byte begun just past the end gets glyph 16 ('0') as its low digit.
			if (cursorSlot == dataSize << 1) {
				hexData[cursorSlot + 1] = 16;
			}
			hexData[cursorSlot] = (byte) digitGlyph;
			int highSlot = ((cursorSlot) % 2 == 0
								 ? cursorSlot
								 : cursorSlot - 1);
			int byteValue = ((hexData[highSlot] < 30 ? hexData[highSlot] - 16 : hexData[highSlot] - 55) << 4) |
							(hexData[highSlot + 1] < 30 ? hexData[highSlot + 1] - 16 : hexData[highSlot + 1] - 55);
			glyphData[(cursorSlot) / 2] = (byte) (byteValue > 31 &&
														   byteValue < 127
														   ? byteValue - 32
														   : 14);

			// At the last slot of hexData the cursor stays put.
			if (cursorSlot == hexData.length - 1) {
				return;
			}

			// Typing the high digit of the byte just past the end grows dataSize by one, so the
			// low digit then falls inside; a byte starting a row adds a shown row.
			if (cursorSlot > (dataSize << 1) - 1) {
				dataSize++;
				countRows();
			}
			moveCursorForward();
		} catch (Exception e) {
		}
	}

	private void moveCursorBack() {
		// From a high digit the cursor moves 9 px to the previous byte's low digit, from a low
		// digit 6 px; at column 1 it wraps to column 16 (x 116 = 5 + 7 * 15 + 6) of the row above,
		// scrolling up on the top screen row.
		if (cursorCol > 1) {

			if (cursorCol % 2 == 1) {
				cursorX -= 9;
			} else {
				cursorX -= 6;
			}
			cursorCol--;
			cursorSlot--;
			return;
		}

		if (cursorRow > 0 || topVisibleRow > 0) {
			cursorCol = 16;
			cursorX = 116;
			if (cursorRow > 0) {
				cursorY -= 14;
				cursorRow--;
			} else {
				topVisibleRow--;
			}

			cursorSlot--;
		}
	}

	private void moveCursorForward() {
		// At column 16 it wraps to column 1 of the next row, scrolling on the last screen row; it
		// stops on the slot just past the end.
		if (cursorSlot >= dataSize << 1) {
			return;
		}
		if (cursorCol < 16) {
			if (cursorCol % 2 == 0) {
				cursorX += 9;
			} else {
				cursorX += 6;
			}
			cursorCol++;
		} else {
			cursorCol = 1;
			cursorX = 5;
			if (cursorRow < visibleRows - 1) {
				cursorY += 14;
				cursorRow++;
			} else {
				topVisibleRow++;
			}
		}
		cursorSlot++;
	}

	private void findBytes(byte[] targetBytes, int startIndex, int targetLength, int searchStart) {
		if (targetLength <= 0) {
			return;
		}
		if (searchStart > hexData.length - 2) {
			return;
		}

		// Starts on a high digit and steps 2 slots at a time, so matches are whole bytes.
		int matchStart = searchStart & ~1;
		boolean mismatch = false;
		while (matchStart < hexData.length - 1) {
			mismatch = false;
			for (int i = 0; i < targetLength; i++) {
				if (hexData[matchStart + i] != targetBytes[i]) {
					mismatch = true;
					break;
				}
			}
			if (mismatch) {
				matchStart += 2;
				continue;
			}


			// Scrolls so the match shows on the second grid row: slot 40 gives data row 2,
			// topVisibleRow 1, cursorRow 1, column 9, y 15 and x 4 * 15 + 5 = 65.
			cursorSlot = matchStart;
			cursorCol = ((matchStart + 1) % 16);
			if ((((matchStart) / 16) + 1) > 2) {
				topVisibleRow = (((matchStart) / 16) + 1) - 2;
			} else {
				topVisibleRow = 0;
			}
			cursorRow = (((matchStart) / 16) + 1) -
			topVisibleRow - 1;

			cursorY = (((matchStart) / 16) - topVisibleRow) * 14 + 1;
			cursorX = ((cursorCol - 1) / 2) * 15 + 5 + ((cursorCol - 1) %
												  2) * 6;

			break;
		}
		// mismatch stays set only when the loop ran out without a match; reopening queryMode lets
		// the query be edited.
		if (mismatch) {
			chen.MidletHost.show.showMessage("Инфо", "Не найдено");
			queryMode = true;
		}
	}

	private void runMenuAction() {
		// Indices follow menu.items, and the menu always closes afterwards.
		switch (menu.selected) {
			case 0:
				// Item 0 collects the query as text in inputBox; item 1 toggles typing it as hex
				// digits on the keypad.
				queryMode = true;
				chen.MidletHost.display.setCurrent(inputBox);
				break;
			case 1:
				queryMode = !queryMode;
				break;
			case 2:
				// Starts 2 slots past the cursor so the current match is skipped.
				findBytes(queryData, 0, queryLength, cursorSlot + 2);
				break;
			case 3:
				editMode = !editMode;
				break;
			case 4:
				hexInputMode = !hexInputMode;
				if (!hexInputMode) {
					// Byte mode needs the cursor on a high digit, so an odd slot steps back one.
					if (cursorSlot % 2 != 0) {
						moveCursorBack();
					}
				}
				break;
			case 5:
				// Jumps to the last slot: dataSize 20 gives slot 39, data row 2 and cursorCol 40 %
				// 16 = 8.
				cursorSlot = (dataSize << 1) - 1;
				topVisibleRow = totalRows + 2 > visibleRows ? (cursorSlot / 16) -
				visibleRows + 2 : 0;
				cursorRow = topVisibleRow == 0 ? cursorSlot / 16 : visibleRows - 2;
				cursorCol = (dataSize << 1) % 16;
				cursorY = cursorRow * 14 + 1;
				cursorX = ((cursorCol - 1) / 2) * 15 + 5 +
											((cursorCol - 1) % 2) * 6;
				// When dataSize is a multiple of 8, cursorCol above comes out 0, so column 16 is
				// set explicitly.
				if (cursorSlot % 16 == 15) {
					cursorX = 116;
					cursorCol = 16;
				}

				break;
			case 6:
				cursorX = 5;
				cursorY = 1;
				cursorRow = 0;
				cursorCol = 1;
				topVisibleRow = 0;
				cursorSlot = 0;
				break;
			case 7:
				new BaseConverter(new CalculatorForm().
										calcForm);
				break;
			case 8:
				// RMS saves hand the bytes to the parent, which must be a DataScreen, and leave
				// the editor; file saves stay in it.
				if (saveToRms) {
					((DataScreen) parentScreen).setData(packHexBytes());
					releaseData();
					MessageCanvas.listener = parentScreen;
					break;
				}

				FileIo.writeFile(fileName, packHexBytes(), 0, 0);
				break;
		}
		menuVisible = false;
	}

	public final void commandAction(Command c, Displayable d) {
		// Every command, including the back command, ends by returning the display to the editor
		// canvas.
		if (c == confirmCommand) {
			byte[] bytes;
			int outIndex;
			int newLength;
			try {
				if (queryMode) {

					// A text query is converted into digit glyph pairs as in setData, cut to
					// queryData's 50 entries, and searched from the cursor.
					bytes = inputBox.getString().
							  getBytes("Utf-8");

					newLength = bytes.length;
					outIndex = 0;
					byte[] newBytes = new byte[newLength << 1];

					if (newLength > 0) {
						for (int i = 0; i < newLength; i++) {
							newBytes[outIndex++] = hexLookup[(bytes[i] >> 4) &
							0x0F];
							newBytes[outIndex++] = hexLookup[bytes[i] & 0x0F];
						}
						queryLength = Math.min(newLength << 1, 50);
						System.arraycopy(newBytes, 0, queryData,
												   0,
												   queryLength);
						findBytes(queryData, 0, queryLength, cursorSlot);
					}
					queryMode = false;
				} else {

					// Otherwise the text's bytes overwrite the data from the cursor slot onward,
					// growing dataSize whenever they pass the end.
					bytes = inputBox.getString().
							  getBytes("Utf-8");

					newLength = bytes.length;

					if (newLength > 0) {

						int index = cursorSlot;

						for (int i = 0; i < newLength; i++) {

							glyphData[index / 2] = (byte) (bytes[i] > 31 &&
																	bytes[i] < 127 ? bytes[i] -
																	32 : 14);
							hexData[index++] = hexLookup[(bytes[i] >> 4) &
							0x0F];
							hexData[index++] = hexLookup[bytes[i] & 0x0F];

							if (index > (dataSize << 1)) {
								dataSize++;
							}
						}
						countRows();
					}
				}
			} catch (Exception e) {
				chen.MidletHost.show.showMessage("Ошибка", e.toString());
			}
		}
		MessageCanvas.listener = this;
		chen.MidletHost.display.setCurrent(chen.MidletHost.show);
	}

}
