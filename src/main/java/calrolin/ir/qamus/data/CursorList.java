/*
 * Presents the rows of an Android Cursor as a List whose elements a RowMapper builds on first read
 * and caches in the inherited ArrayList storage. size() reports the cursor's row count, while
 * super.size() counts only the cached slots, so get() pads the storage with null placeholders up
 * to the requested row. The iterator and the sublist both read through get(), and the iterator
 * closes the cursor once it returns its last element.
 */
package calrolin.ir.qamus.data;

import android.database.Cursor;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class CursorList<T> extends ArrayList<T> {
    /**
     * The cursor is passed as is and CursorList never moves it, so the mapper has to use position
     * to reach the row it builds.
     */
    public static interface RowMapper<T> {
        T mapRow(Cursor cursor, int position);
    }
    
    private final Cursor cursor;

    private final RowMapper<T> mapper;

    /**
     * Row count taken once in the constructor, so later changes to the cursor do not change
     * size().
     */
    private final int count;

    public CursorList(Cursor cursor, RowMapper<T> mapper) {
        super();
        this.cursor = cursor;
        this.mapper = mapper;
        this.count = cursor.getCount();
    }
    
    @Override
    public synchronized T get(int position) {
        T result = null;
        int size = super.size();
        if (position < size) {
            result = super.get(position);
            if (result == null) {
                result = mapper.mapRow(cursor, position);
                set(position, result);
            }
        } else {
            // fill all the missing indexes with null up to the requested position
            for (int index = size; index < position; index++) {
                add(null);
            }
            // and now build the item
            result = mapper.mapRow(cursor, position);
            add(result);
        }
        return result;
    }
    
    @Override
    public int size() {
        return count;
    }
    
    public void close() {
        cursor.close();
    }

    @Override
    public Iterator<T> iterator() {
        return new CursorIterator(0, true);
    }

    @Override
    public List<T> subList(int start, int end) {
        return new CursorSubList(start, end);
    }

    protected class CursorIterator implements Iterator<T> {
        private int position;
		private final boolean closeOnEnd;
        
        public CursorIterator(int position, boolean closeOnEnd) {
            this.position = position;
			this.closeOnEnd = closeOnEnd;
        }
        
        @Override
        public boolean hasNext() {
            return position < size();
        }
        
        @Override
        public T next() {
            if (position >= size()) {
                throw new NoSuchElementException();
            }
            T value = get(position);
            position++;
            if (position == size() && closeOnEnd) {
                closeCursor();
            }
            return value;
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        public void closeCursor() {
            CursorList.this.close();
        }
    }

    public class CursorSubList extends AbstractList<T> {
        private int from, to;

        public CursorSubList(int start, int end) {
            this.from = start;
            this.to = end;
        }

        @Override
        public T get(int index) {
            return CursorList.this.get(this.from + index);
        }

        @Override
        public int size() {
            return to - from;
        }
    }
}
