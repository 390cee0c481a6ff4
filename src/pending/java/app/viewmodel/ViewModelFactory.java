/*
 * A factory whose d method returns a new ViewModelImpl whatever class is requested.
 */
package app.viewmodel;

import androidx.lifecycle.X_2;
import androidx.lifecycle.Z_2;

public final class ViewModelFactory implements Z_2 {
    @Override
    public X_2 d(Class modelClass) {
        return new ViewModelImpl();
    }
}
