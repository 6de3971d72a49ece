/*
 * Checks the statistics screen against a seeded database. It covers the totals for budgets,
 * spending, gift states and persons, the highest budget, the most expensive gift, and the
 * placeholders left when nothing is stored. Only gifts of YEAR count. No cursor opened by
 * StatisticsActivity may stay open.
 */
package de.norderix.xmas_org;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import de.norderix.xmas_org.helper.GiftHelper.State;

public class StatisticsTest extends AppTest {

	@Test
	public void statisticsSumBudgetsGiftsAndPersonsOfThisYear() {
		// The three budgets sum to 50 + 20 + 100 = $170.00.
		long anna = person("Anna", 50);
		long bob = person("Bob", 20);
		person("Carl", 100);
		gift("Scarf", anna, 45, "", YEAR, State.ordered);
		gift("Book", anna, 12.5, "", YEAR, State.bought);
		gift("Lego", bob, 15, "", YEAR, State.idea);
		// A gift with person id -1 belongs to no one, yet it still counts in the gift and spending
		// totals.
		gift("Puzzle", -1, 8, "", YEAR, State.idea);
		// This gift is from last year, so its 300 appears in no total and it is not the most
		// expensive gift.
		gift("Old", anna, 300, "", YEAR - 1, State.wrapped);
		Activity main = start(XmasOrganizerActivity.class);
		click(main, R.id.main2_buttonStatistics);
		Activity stats = next(main, StatisticsActivity.class);

		assertEquals("$170.00", text(stats, R.id.main2_textViewBudgetVal));
		// Spending is 45 + 12.50 + 15 + 8 = 80.50, which leaves 170 - 80.50 = 89.50.
		assertEquals("$80.50", text(stats, R.id.main2_textViewBudgetSpendVal));
		assertEquals("$89.50", text(stats, R.id.main2_textViewBudgetLeftVal));
		assertEquals("4 ($80.50)", text(stats, R.id.main2_textViewGiftsVal));
		// The two ideas are Lego and Puzzle, at 15 + 8 = 23.
		assertEquals("2 ($23.00)", text(stats, R.id.main2_textViewGiftsIdeaVal));
		assertEquals("1 ($45.00)", text(stats, R.id.main2_textViewGiftsOrderedVal));
		assertEquals("1 ($12.50)", text(stats, R.id.main2_textViewGiftsBoughtVal));
		assertEquals("0 ($0.00)", text(stats, R.id.main2_textViewGiftsWrappedVal));
		assertEquals("3", text(stats, R.id.main2_textViewPersonsVal));
		// Carl is the only person without a gift. Anna's 57.50 exceeds her 50, while Bob's 15
		// stays under his 20, so one person is over budget.
		assertEquals("1", text(stats, R.id.main2_textViewPersonsWithoutGiftVal));
		assertEquals("1", text(stats, R.id.main2_textViewPersonsOverBudgetVal));
		assertEquals("Carl ($100.00)", text(stats, R.id.main2_textViewHighestBudgetVal));
		assertEquals("Scarf ($45.00, Anna)", text(stats, R.id.main2_textViewMostExpensiveGiftVal));
		// Fails if any resource left unclosed was opened from a StatisticsActivity frame.
		for (Throwable open : ShadowCloseGuard.getErrors()) {
			for (StackTraceElement at : open.getStackTrace()) {
				assertNotEquals("a cursor of the statistics stays open", StatisticsActivity.class.getName(), at.getClassName());
			}
		}
	}

	@Test
	public void emptyStatisticsKeepTheirPlaceholders() {
		// With no persons stored, the count shows 0 and the highest-budget and most-expensive-gift
		// fields keep their dashes.
		Activity stats = start(StatisticsActivity.class);
		assertEquals("0", text(stats, R.id.main2_textViewPersonsVal));
		assertEquals("---------", text(stats, R.id.main2_textViewHighestBudgetVal));
		assertEquals("---------", text(stats, R.id.main2_textViewMostExpensiveGiftVal));
	}
}
