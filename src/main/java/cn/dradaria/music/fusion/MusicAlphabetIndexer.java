/*
 * Section indexer that builds its sections from the cursor's "title_letter" column, not from the
 * alphabet it is given. initData walks every row and opens a section each time the first character
 * changes, and it stores that row's index as a string in positions, in step with mSections.
 */
package cn.dradaria.music.fusion;

import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.AlphabetIndexer;

import java.util.ArrayList;

public class MusicAlphabetIndexer extends AlphabetIndexer{
	ArrayList<String> mSections = new ArrayList<String>();
	Cursor cursor;
	ArrayList<String> positions = new ArrayList<String>();
	
	public MusicAlphabetIndexer(Cursor cursor, int sortedColumnIndex,
			CharSequence alphabet) {
		super(cursor, sortedColumnIndex, alphabet);
		this.cursor = cursor;
		initData();
	}
	

	@Override
	public void setCursor(Cursor cursor){
		this.cursor = cursor;
		initData();
	}
	
	// Builds one section per distinct leading letter of "title_letter", with its first row position
	private void initData(){
		if(cursor == null)
			return;
		if(mSections != null){
			mSections.clear();
		}
		if(positions != null){
			positions.clear();
		}
		// Starting from a space makes row 0 open the first section unless its title also begins
		// with a space.
		char last = ' ';
		cursor.moveToFirst();
		int i= 0;
		while(!cursor.isAfterLast()){
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title_letter"));
			char c = title.charAt(0);
			// Only ASCII lowercase is folded, so 'a' and 'A' share a section, while digits and
			// other characters form their own sections.
			if(c >= 'a' && c <= 'z')
				c = Character.toUpperCase(c);
			if(last != c)
				mSections.add(c+"");
			if(last != c){
				positions.add(i+"");
			}
			last = c;
			i++;
			cursor.moveToNext();
		}
	}

	@Override
	protected int compare(String word, String letter) {
        String column = MediaStore.Audio.keyFor(word);
        String mapped = MediaStore.Audio.keyFor(letter);

        return column.startsWith(letter) ? 0 : column.compareTo(mapped);
    }
	

	@Override
	public Object[] getSections() {
		return mSections.toArray();
	}


	@Override
	public int getPositionForSection(int sectionIndex) {
		int pos = Integer.parseInt(positions.get(sectionIndex));
		return pos;
	}


	@Override
	public int getSectionForPosition(int position) {
		// With positions [0, 5, 9], position 5 matches and gives 1, position 7 first meets 9 and
		// gives 1, and position 12 passes every entry and gives 2.
		for(int i=0; i<positions.size(); i++){
			int pos = Integer.parseInt(positions.get(i));
			if(pos == position)
				return i;
			if(pos >= position){
				return i-1;
			}
		}
		return positions.size() - 1;
	}
	
	public void changeCursor(Cursor cursor, boolean clearData){
		super.setCursor(cursor);
		this.cursor = cursor;
		initData();
	}
}
