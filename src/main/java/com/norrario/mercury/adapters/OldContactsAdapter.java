package com.norrario.mercury.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.framework.adapters.ContactsAlphabetAdapter;
import com.norrario.framework.model.ContactNorrario;
import com.norrario.framework.widgets.Sortable;
import com.norrario.mercury.R;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * Clase que adapta una lista de contactos para un grilla ordenada alfabeticamente.
 * Tiene headers con H, I, J, K, ...
 *
 */
public class OldContactsAdapter extends ContactsAlphabetAdapter<ContactNorrario> {
	
	/**
	 * Held weakly so the adapter does not keep the context alive by itself. The constructor reads
	 * it while the caller's reference still keeps the context alive.
	 */
	protected WeakReference<Context> mCtx;
	protected final int EMPTY_VIEW = 1;
	protected final int MORE_RESULTS_VIEW = 2;
	
	protected View mExtraRowView;
	protected View mEmptyView;
	
	private int mMaxContactHeight;
	private int mMaxContactWidth;
	private Sortable mSort;
	private Comparator<ContactNorrario> mComparator;
	
	/**
	 * Receives the sorted list. It replaces mData with that list and refreshes the view, so sort()
	 * is what makes changes visible.
	 */
	class ContactsSort extends Sortable {

		@SuppressWarnings("unchecked")
		@Override
	    protected void publishResults(SortResults results) {
	    	mData = (List<ContactNorrario>) results.values;
			notifyDataSetChanged();
	    }
		
	}
	
	class ViewHolder {
		TextView headerView;
		TextView fullNameView;
		ImageView photoView;
		TextView voiceMailView;
		ImageView platformImg;
		
		public ViewHolder(View v) {
			headerView = (TextView)v.findViewById(R.id.contact_cell_section);
			fullNameView = (TextView)v.findViewById(R.id.contact_cell_fullname);
			photoView = (ImageView)v.findViewById(R.id.contact_cell_photo);
			voiceMailView = (TextView)v.findViewById(R.id.contact_cell_voicemail);
			platformImg = (ImageView)v.findViewById(R.id.contact_cell_platform);
		}
		
	}

	/**
	 * Constructor
	 * @param list Lista de datos a cargar
	 * @param context Contexto del contenido
	 * @param sortedColumnName Columna que es utiliza para ordenar la lista
	 */
	@SuppressWarnings("unchecked")
	public OldContactsAdapter(List<ContactNorrario> list, Context context,
			String sortedColumnName) {
		super(list, context, sortedColumnName);
		mCtx = new WeakReference<Context>(context);
		mSort = new ContactsSort();
		// Orders contacts by full name, ignoring case. Empty names go last: "" against "Ana"
		// returns 1. Two empty names fall through and compare as equal.
		mComparator = new Comparator<ContactNorrario>() {
			@Override
			public int compare(ContactNorrario object1, ContactNorrario object2) {
				String f1 = object1.getFullName();
				String f2 = object2.getFullName();
				
				if (!f1.equals(f2)) {
					if (f1.equals("")) return 1;
					else if (f2.equals("")) return -1;
				}
				
				return f1.compareToIgnoreCase(f2);
			}
		};

		// Tamaño máximo de la foto de los contactos, tomado del botón de play
		Bitmap playButton = BitmapFactory.decodeResource(mCtx.get().getResources(), R.drawable.ic_play_btn);
        mMaxContactWidth = playButton.getWidth();
        mMaxContactHeight = playButton.getHeight();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// El view es nuevo
			v = newView(null);
		}
		bindView(position, v);
		return v;
	}
	
	private View newView(ViewGroup group) {
		View rowView = mInflater.inflate(R.layout.contact_cell, group);
		ViewHolder holder = new ViewHolder(rowView);
		rowView.setTag(holder);
		return rowView;
	}

	/**
	 * Actualiza la vista con los datos actuales
	 * @param position Posiciion del item en el Adapter
	 * @param convertView Vista a actualizar
	 */
	public void bindView(int position, View convertView) {
		ViewHolder holder = (ViewHolder)convertView.getTag();
		ContactNorrario mitem = getItem(position);

		holder.photoView.setTag(mitem.getId());

		// A section header shows only on the first row of each section. Position 0 always shows
		// one; later rows show one only when their section differs from the row above.
		if (position == 0) {
			holder.headerView.setText((String)getSections()[getSectionForPosition(position)]);
			holder.headerView.setVisibility(View.VISIBLE);
		} else {
			if (getSectionForPosition(position) != getSectionForPosition(position - 1)) {
				holder.headerView.setText((String)getSections()[getSectionForPosition(position)]);
				holder.headerView.setVisibility(View.VISIBLE);
			} else {
				holder.headerView.setVisibility(View.GONE);	
			}
		}


		// "-1" hides the greeting label. INVISIBLE keeps its space, so rows keep the same layout.
		if ("-1".equals(mitem.getPersonalGreeting())){
			holder.voiceMailView.setVisibility(View.INVISIBLE);
		} else {
			holder.voiceMailView.setText(mitem.getGreetName());
			holder.voiceMailView.setVisibility(View.VISIBLE);
		}


		holder.fullNameView.setText(mitem.getFullName());
		
		byte[] rawImage = mitem.getRawImage();
		
		if (rawImage == null) {
			holder.photoView.setImageResource(R.drawable.ic_contact);
		} else {
			Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
			
	        int imgWidth = image.getWidth();
	        int imgHeight = image.getHeight();

	        // se saca el factor de escala para que la foto quepa en el tamaño máximo del contacto
	        float scaleFactor = Math.min(
	        		(float) mMaxContactWidth / imgWidth,
	        		(float) mMaxContactHeight / imgHeight
	        		);
	        Matrix scale = new Matrix();
	        scale.postScale(scaleFactor, scaleFactor);
			
			Bitmap scaledImage = Bitmap.createBitmap(image, 0, 0, imgWidth, imgHeight, scale, false);
			holder.photoView.setImageBitmap(scaledImage);
		}
	}

	@Override
	public int getViewTypeCount() {
		return EMPTY_VIEW;
	}


	/**
	 * Agrega una lista de item al adaptador. Los items reemplazan a los
	 * anteriores, si estaba.
	 * @param list Contactos a agregar
	 */
	public void addAndClear(List<ContactNorrario> list) {
		// Clearing does not notify. The refresh comes from addAll, which sorts a non-empty list
		// and otherwise notifies directly.
		clearUnnotificate();
		addAll(list);
	}

	/**
	 * Elimina una coleccion de objetos a la lista de items
	 * @param c Objetos a eliminar
	 */
	public void removeAll(List<ContactNorrario> c) {
		synchronized (mData) {
			for (ContactNorrario it : c) {
				removeUnitificateNoSort(it);
			}

			// Sorts once after the whole batch instead of once per element. An empty list is not
			// sorted.
			if (mData.size() > 0) sort();
			else notifyDataSetChanged();
		}
	}

	/**
	 * Agrega una coleccion de objetos a la lista de items
	 * @param list Objetos a agregar a la lista de items
	 */
	public void addAll(List<ContactNorrario> list) {
		synchronized (mData) {
			for (ContactNorrario it : list) {
				addUnitificateNoSort(it);
			}

			if (mData.size() > 0) sort();
			else notifyDataSetChanged();
		}
	}

	private void removeUnitificateNoSort(ContactNorrario it) {
		if (mData != null && mData.contains(it)) {			
			mData.remove(it);
		}		
	}

	/**
	 * Keeps the list free of duplicates by equals: an equal contact is replaced in place and keeps
	 * its position until the next sort.
	 */
	private void addUnitificateNoSort(ContactNorrario it) {
		if (mData != null) {

			if (mData.contains(it)) {
				mData.set(mData.indexOf(it), it);
			} else {
				mData.add(it);
			}
		}
	}

	private void addUnnotificated(ContactNorrario it) {
		if (mData != null) {
			mData.add(it);
			sort();
		}
	}

	public void add(ContactNorrario it) {
		if (mData != null) {
			mData.add(it);
			sort();
		}
	}

	/**
	 * Only replaces an existing equal contact. A contact not in the list is ignored.
	 */
	public void put(ContactNorrario it) {
		int index = mData.indexOf(it);
		if (index > -1) {
			mData.set(index, it);
			sort();
		}
	}

	public void remove(ContactNorrario it) {
		mData.remove(it);
		notifyDataSetChanged();
	}

	public void clear() {
		// Notifies only when there was a list to clear.
		if (doClear()) {
			notifyDataSetChanged();
		}
	}

	public void clearUnnotificate() {
		doClear();
	}

	private boolean doClear() {
		/**
		 * Función que vacia la lista de datos.
		 */
		boolean flag = false;
		if (mData != null) {
			synchronized (mData) {				
				mData.clear();	
				flag = true;
			}
		}

		return flag;
	}

	@Override
	public int getCount() {
		return mData != null?mData.size() + 0: 0;
	}

	@Override
	public ContactNorrario getItem(int position) {
		return mData != null?mData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the list is re-sorted.
		return position;
	}


	/** 
	 * Se ordena la lista de Contactos de norrario.
	 */
	public void sort() {
		mSort.sort(mData, mComparator, null);
	}

	public List<ContactNorrario> getData() {
		return mData;
	}

}
