package net.rd.android.membercentric.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import net.rd.android.membercentric.R;
import net.rd.android.membercentric.fragment.BlogEntriesPagerFragment;
import net.rd.android.membercentric.model.Organization;

/**
 * Hosts BlogEntriesPagerFragment, which pages through the blog entries held by the
 * ApplicationManager starting at the "idx" extra. The entry pages reach back through this activity
 * to remove a deleted entry from the pager and to open the edit screen.
 */
public class BlogEntryDetailActivity extends BaseActivity {
    private static final String FRAGMENT_TAG = "BlogEntriesPagerFragment";
    private static final int EDIT_REQUEST = 1;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_fragmentstub );

        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        Organization org = getApplicationManager().getSelectedOrg();
        // Without a selected organization the layout stays an empty stub and no fragment is added.
        if( org == null ) return;

        // The fragment replaces the title with the shown entry's.
        setUpActionBar( getSupportActionBar(), getString( R.string.BlogsActivityLabel ), org.getMainColor() );

        BlogEntriesPagerFragment f = new BlogEntriesPagerFragment();

        Bundle args = new Bundle();
        // A missing "idx" extra becomes 0.
        args.putInt( "idx", getIntent().getIntExtra( "idx", 0 ) );

        f.setArguments( args );

        getSupportFragmentManager().beginTransaction().replace( R.id.fragmentStub, f, FRAGMENT_TAG ).commit();
    }

    /**
     * Removes the entry at the given position from the pager. The pager fragment marks the blog
     * list for refresh and finishes this activity when no entry is left. Does nothing while no
     * pager fragment is shown.
     *
     * @param idx position of the entry in the ApplicationManager's blog entries
     */
    public void deleteItemAt( int idx ) {
        BlogEntriesPagerFragment f = (BlogEntriesPagerFragment)getSupportFragmentManager().findFragmentByTag( FRAGMENT_TAG );
        if( f != null ) {
            f.deleteItemAt( idx );
        }
    }

    /**
     * Opens BlogEntryComposeActivity to edit an existing entry, handing it the entry's current
     * values, and waits for its result.
     *
     * @param idx               position of the entry in the ApplicationManager's blog entries (the
     *                          compose screen does not need it)
     * @param blogKey           key of the entry being edited
     * @param title             current title
     * @param text              current text
     * @param communityKey      key of the community the entry belongs to
     * @param viewPermission    current view permission
     * @param commentPermission current comment permission
     */
    public void launchEditActivity( int idx, String blogKey, String title, String text, String communityKey, String viewPermission, String commentPermission ) {
        Intent intent = new Intent( this, BlogEntryComposeActivity.class );
        intent.putExtra( "BlogKey", blogKey );
        intent.putExtra( "Title", title );
        intent.putExtra( "Text", text );
        intent.putExtra( "CommunityKey", communityKey );
        intent.putExtra( "ViewPermission", viewPermission );
        intent.putExtra( "CommentPermission", commentPermission );
        startActivityForResult( intent, EDIT_REQUEST );
    }

    /**
     * A saved edit leaves the shown entry out of date, so this screen closes; the blog list behind
     * it reloads, as the compose screen marked it for refresh.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if( requestCode == EDIT_REQUEST && resultCode == RESULT_OK ) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        // Other items belong to the fragments' menus.
        return super.onOptionsItemSelected( item );
    }
}
