/*
 * The IR code rules: a learned signal, run-length encoded as the gateway reports it, is matched against
 * the remote code lists of the assets and turned into code indexes and brands through the index table. And the
 * brand-sort rules of the brand picker: each name gets its pinyin key (SafeTextHelper, as the brand list's loader
 * gives it) and the picker's adapter sorts the names under letter titles, Chinese names by their pinyin among the
 * Latin ones, names that start with no letter last under '#'.
 */
package com.ws.up.frame.devices.ir;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.oe.platform.android.styles.sim.BrandListFragment;
import com.oe.platform.android.util.SafeTextHelper;
import com.peldebex.widget.recycler.PinyinEntity;
import com.peldebex.widget.recycler.PinyinSortAdapter;
import com.ws.utils.OrmManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IrCodeMatcherTest {

    @Before
    public void setUp() {
        OrmManager.context = RuntimeEnvironment.getApplication();
    }

    /** The capture as one literal run: its length, then its bytes. */
    private static byte[] learned(String hex) {
        byte[] encoded = new byte[hex.length() / 2 + 1];
        encoded[0] = (byte) (hex.length() / 2);
        for (int i = 1; i < encoded.length; i++) encoded[i] = (byte) Integer.parseInt(hex.substring(2 * i - 2, 2 * i), 16);
        return encoded;
    }

    /** The brands whose index row lists the code among its codes (column 0 is the row's count). */
    private static List<String> brandsListing(int type, int code) {
        int[][] table = RemoteKeyMaps.codeProvider.getIndexTable(type, 0);
        String[] brands = BrandNameTable.getBrands(type);
        List<String> found = new ArrayList<>();
        for (int row = 0; row < table.length && row < brands.length; row++)
            for (int i = 1; i < table[row].length; i++) if (table[row][i] == code) found.add(brands[row]);
        return found;
    }

    @Test
    public void tvSignalGivesTheCodeOfItsBrandHeading() {
        IrCodeMatcher.MatchResult result = new IrCodeMatcher().matchRemote(1, learned("00e0e040bfffff0e0e40be"));

        assertEquals(0, result.code);
        assertEquals(1, result.results.size());
        // the "tv" asset lists this code under "// Samsung 1": Samsung's row (brand 0), column 1
        int code = RemoteKeyMaps.codeProvider.getIndexTable(1, 0)[0][1];
        assertEquals(code, result.results.get(0).index);
        assertEquals(brandsListing(1, code), result.results.get(0).brands);
    }

    @Test
    public void acSignalKeepsTheCodesThatPassAllThreeStages() {
        // codes 3 and 7 share the first eight digits and nearly the same checksum; only 3 equals it from the sync on
        IrCodeMatcher.MatchResult result = new IrCodeMatcher().matchRemote(0, learned("26cb1200ab12ffff8a4c30"));

        assertEquals(0, result.code);
        assertEquals(1, result.results.size());
        assertEquals(3, result.results.get(0).index);
        assertEquals(brandsListing(0, 3), result.results.get(0).brands);
    }

    @Test
    public void unfitSignalsAreRefused() {
        IrCodeMatcher matcher = new IrCodeMatcher();
        assertEquals("TV capture must start with a zero byte", -1, matcher.matchRemote(1, learned("11e0e040bfffff0e0e40be")).code);
        assertEquals("projector is not matched", -2, matcher.matchRemote(6, learned("00e0e040bfffff0e0e40be")).code);
        assertEquals("AC capture without a sync run", -3, matcher.matchRemote(0, learned("26cb1200ab12")).code);
        assertEquals(Arrays.asList(), matcher.matchRemote(1, learned("00e0e040bfffff99")).results);
    }

    @Test
    public void brandsSortByPinyinUnderLetterTitlesWithOthersLast() {
        List<BrandListFragment.BrandEntity> brands = new ArrayList<>();
        for (String name : new String[] {"Sony", "海信", "TCL", "1More", "创维"})
            brands.add(new BrandListFragment.BrandEntity(name, SafeTextHelper.getSafeValue(name), brands.size(), 1));
        PinyinSortAdapter<RecyclerView.ViewHolder> adapter = new PinyinSortAdapter<RecyclerView.ViewHolder>(brands) {
            public RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent, int viewType) { return null; }
            public RecyclerView.ViewHolder onCreateEntityViewHolder(ViewGroup parent, int viewType) { return null; }
        };
        adapter.showTitles();

        List<String> shown = new ArrayList<>();
        for (PinyinEntity e : adapter.entities)
            shown.add(e instanceof PinyinSortAdapter.TitleEntity ? e.getPinyin().toUpperCase() : ((BrandListFragment.BrandEntity) e).getName());
        assertEquals(Arrays.asList("C", "创维", "H", "海信", "S", "Sony", "T", "TCL", "#", "1More"), shown);
    }
}
