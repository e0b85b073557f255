package com.pellaTia.apptc20.utils.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Contenuto (primo figlio) con un pannello (secondo figlio) che sale dal basso: chiuso ne mostra
 * solo la prima riga visibile, aperto copre tutto, nascosto sparisce. Con canChangePosition(true)
 * l'utente lo apre toccandolo o trascinandolo in alto e lo chiude trascinandolo in basso.
 */
public class SlidingUpPanel extends ViewGroup {

	public enum PanelState {
		EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
	}

	private final ArrayList<PanelSlideListener> listeners = new ArrayList<PanelSlideListener>();
	// Parte aperto, con i bottoni del menu; si chiude quando una voce e' stata aperta.
	private PanelState stato = PanelState.EXPANDED;
	private boolean spostabile = true;
	private View scrollableView;
	private int altezzaChiuso;
	private float yIniziale;
	private boolean toccoNelPannello;
	private final int soglia;

	public SlidingUpPanel(Context context) {
		this(context, null);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		soglia = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addPanelSlideListener(PanelSlideListener listener) {
		listeners.add(listener);
	}

	public PanelState getPanelState() {
		return stato;
	}

	/** Sposta il pannello; ignorato se e' gia' in quello stato o mentre lo si trascina. */
	public void setPanelState(PanelState nuovo) {
		if (nuovo == null || nuovo == stato || nuovo == PanelState.DRAGGING || stato == PanelState.DRAGGING)
			return;
		for (PanelSlideListener l : new ArrayList<PanelSlideListener>(listeners))
			l.onPanelSlide(getPannello(), offsetPer(nuovo));
		setPanelStateInternal(nuovo);
	}

	/** Imposta lo stato senza controlli e avvisa i listener. */
	public void setPanelStateInternal(PanelState nuovo) {
		PanelState precedente = stato;
		stato = nuovo;
		requestLayout();
		for (PanelSlideListener l : new ArrayList<PanelSlideListener>(listeners))
			l.onPanelStateChanged(getPannello(), precedente, nuovo);
	}

	/** Se l'utente puo' spostare il pannello col dito. */
	public void canChangePosition(boolean spostabile) {
		this.spostabile = spostabile;
	}

	/** La vista che scorre dentro il pannello: finche' puo' scorrere in alto, trascinare giu' non lo chiude. */
	public void setScrollableView(View scrollableView) {
		this.scrollableView = scrollableView;
	}

	private View getPannello() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private float offsetPer(PanelState s) {
		switch (s) {
		case EXPANDED:
			return 1f;
		case ANCHORED:
			return 0.5f;
		case HIDDEN:
			return -1f;
		default:
			return 0f;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int larghezza = MeasureSpec.getSize(widthMeasureSpec);
		int altezza = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(larghezza, altezza);
		View pannello = getPannello();
		if (pannello != null) {
			pannello.measure(MeasureSpec.makeMeasureSpec(larghezza, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(altezza, MeasureSpec.EXACTLY));
			int riga = pannello.getMeasuredHeight();
			if (pannello instanceof ViewGroup) {
				ViewGroup gruppo = (ViewGroup) pannello;
				for (int i = 0; i < gruppo.getChildCount(); i++) {
					if (gruppo.getChildAt(i).getVisibility() != GONE) {
						riga = gruppo.getChildAt(i).getMeasuredHeight();
						break;
					}
				}
			}
			if (riga > 0 && riga < altezza)
				altezzaChiuso = riga;
		}
		if (getChildCount() > 0) {
			int visibile = stato == PanelState.HIDDEN || pannello == null ? 0 : altezzaChiuso;
			getChildAt(0).measure(MeasureSpec.makeMeasureSpec(larghezza, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, altezza - visibile), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int altezza = b - t;
		if (getChildCount() > 0) {
			View contenuto = getChildAt(0);
			contenuto.layout(0, 0, contenuto.getMeasuredWidth(), contenuto.getMeasuredHeight());
		}
		View pannello = getPannello();
		if (pannello != null) {
			int cima;
			if (stato == PanelState.EXPANDED)
				cima = 0;
			else if (stato == PanelState.HIDDEN)
				cima = altezza;
			else if (stato == PanelState.ANCHORED)
				cima = (altezza - altezzaChiuso) / 2;
			else
				cima = altezza - altezzaChiuso;
			pannello.layout(0, cima, pannello.getMeasuredWidth(), cima + pannello.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trascina(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!trascina(ev) && spostabile && toccoNelPannello && stato == PanelState.COLLAPSED
				&& ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(ev.getY() - yIniziale) < soglia)
			setPanelState(PanelState.EXPANDED);
		return spostabile && toccoNelPannello;
	}

	/** Apre o chiude il pannello quando il dito lo trascina oltre la soglia. */
	private boolean trascina(MotionEvent ev) {
		View pannello = getPannello();
		if (!spostabile || pannello == null)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			yIniziale = ev.getY();
			toccoNelPannello = ev.getY() >= pannello.getTop();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && toccoNelPannello) {
			float spostamento = ev.getY() - yIniziale;
			if (stato == PanelState.COLLAPSED && spostamento < -soglia) {
				setPanelState(PanelState.EXPANDED);
				return true;
			}
			if (stato == PanelState.EXPANDED && spostamento > soglia
					&& (scrollableView == null || !scrollableView.canScrollVertically(-1))) {
				setPanelState(PanelState.COLLAPSED);
				return true;
			}
		}
		return false;
	}

}
