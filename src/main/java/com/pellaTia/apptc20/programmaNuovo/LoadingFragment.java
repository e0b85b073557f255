package com.pellaTia.apptc20.programmaNuovo;

import android.app.Fragment;

/**
 * Il segnaposto d'attesa: ContainerActivity lo riconosce sullo schermo e lo sostituisce sul posto
 * invece di tenerlo come riquadro di sinistra.
 */
public class LoadingFragment extends Fragment {
}
